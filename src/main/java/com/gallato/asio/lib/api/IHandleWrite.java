/*
 * Completion of one queued TCPSocket write: OK once its whole buffer is sent.
 */
package com.gallato.asio.lib.api;

public interface IHandleWrite
{
  void handle_write(IOMessageCode error);
}
