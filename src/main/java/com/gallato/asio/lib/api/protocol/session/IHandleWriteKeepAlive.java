/*
 * Completion of a WriterKeepAlive.write, carrying the socket write's code.
 */
package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.IOMessageCode;

public interface IHandleWriteKeepAlive
{
  void handle_write_keep_alive(IOMessageCode error);
}
