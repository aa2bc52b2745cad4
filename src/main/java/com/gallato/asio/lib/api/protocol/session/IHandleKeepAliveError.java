package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.IOMessageCode;

/**
 * Reports why a keep-alive reader or writer gave up on its socket.
 */
public interface IHandleKeepAliveError
{
  enum KeepAliveError
  {
    /**
     * Nothing arrived within the reader's timeout; the error code is then OK.
     */
    ReadTimeout,
    ReadError,
    WriteError
  }

  void handle_keep_alive_error(IOMessageCode error, KeepAliveError type);
}
