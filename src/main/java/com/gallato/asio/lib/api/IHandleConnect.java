/*
 * Callback for TCPSocket.connect: OK once connected, otherwise the error or cancellation code.
 */
package com.gallato.asio.lib.api;

public interface IHandleConnect
{
  void handle_connect(IOMessageCode error);
}
