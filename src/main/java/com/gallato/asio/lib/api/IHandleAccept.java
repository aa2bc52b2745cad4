package com.gallato.asio.lib.api;

/**
 * Called on the service thread when an accept succeeds or fails.
 */
public interface IHandleAccept
{
  /**
   * @param socket
   *          - the new connection; null unless error is OK
   */
  void handle_accept(TCPSocket socket, IOMessageCode error);
}
