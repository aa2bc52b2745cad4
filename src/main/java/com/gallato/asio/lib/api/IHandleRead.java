/*
 * Completion of TCPSocket.read_some: OK after a read, READ_EOF at end of stream, or a failure
 * code.
 */
package com.gallato.asio.lib.api;

public interface IHandleRead
{
  void handle_read(IOMessageCode error);
}
