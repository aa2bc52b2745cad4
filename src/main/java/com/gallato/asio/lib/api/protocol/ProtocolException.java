package com.gallato.asio.lib.api.protocol;

/**
 * A record that breaks the protocol.
 */
public class ProtocolException extends RuntimeException
{
  /**
   * Unchecked. When thrown from a service callback, runIOService logs it and keeps running.
   */
  public ProtocolException(String message)
  {
    super(message);
  }
}
