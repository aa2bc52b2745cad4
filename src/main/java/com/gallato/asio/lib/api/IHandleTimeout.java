/*
 * Timer callback: OK when the timer expires, OPERATION_CANCELLED when it is cancelled first.
 */
package com.gallato.asio.lib.api;

public interface IHandleTimeout
{
  void handle_timeout(IOMessageCode error);
}
