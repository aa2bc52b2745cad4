/*
 * Status values that IO operations report, with tests for success and cancellation and a toString
 * that gives each constant a short readable text in place of its enum name.
 */
package com.gallato.asio.lib.api;

/**
 * Status code returned from various IO operations.
 */
public enum IOMessageCode
{
  OK,
  ALREADY_ACCEPTING,
  BIND_ERROR,
  ALREADY_CONNECTING,
  ALREADY_CONNECTED,
  OPEN_CHANNEL_ERROR,
  NOT_CONNECTED,
  CONNECT_ERROR,
  NOT_CONNECTING,
  CHANNEL_CLOSED,
  ACCEPT_ERROR,
  NOT_BOUND,
  SECURITY_ERROR,
  WRITE_ERROR,
  READ_ERROR,
  SELECTOR_CLOSED,
  SELECT_ERROR,
  OPERATION_CANCELLED,
  OPEN_SELECTOR_ERROR,
  READ_EOF,
  WRITE_EOF,
  ALREADY_READING,
  ALREADY_WAITING,
  BUFFER_TOO_SMALL,
  IO_ERROR,
  OTHER;

  /**
   * True only for OK; every other constant, including OPERATION_CANCELLED, gives false.
   */
  public boolean isOK()
  {
    return this == OK;
  }

  /**
   * Lets a caller tell a cancelled operation apart from the other non-OK codes, which isOK treats
   * alike.
   */
  public boolean isCancelled()
  {
    return this == OPERATION_CANCELLED;
  }

  @Override
  public String toString()
  {
    // Each of the 26 constants has its own case, so for example IO_ERROR prints as "I/O error"
    // rather than its declared name.
    switch (this)
    {
      case OK:
        return "OK";
      case ALREADY_ACCEPTING:
        return "Already accepting";
      case BIND_ERROR:
        return "Bind error";
      case ALREADY_CONNECTING:
        return "Already connecting";
      case ALREADY_CONNECTED:
        return "Already connected";
      case OPEN_CHANNEL_ERROR:
        return "Open channel error";
      case NOT_CONNECTED:
        return "Not connected";
      case CONNECT_ERROR:
        return "Connect error";
      case NOT_CONNECTING:
        return "Not connecting";
      case CHANNEL_CLOSED:
        return "Channel closed";
      case ACCEPT_ERROR:
        return "Accept error";
      case NOT_BOUND:
        return "Not bound";
      case SECURITY_ERROR:
        return "Security error";
      case WRITE_ERROR:
        return "Write error";
      case READ_ERROR:
        return "Read error";
      case SELECTOR_CLOSED:
        return "Selector closed";
      case SELECT_ERROR:
        return "Select error";
      case OPERATION_CANCELLED:
        return "Operation cancelled";
      case OPEN_SELECTOR_ERROR:
        return "Open selector error";
      case READ_EOF:
        return "Read EOF";
      case WRITE_EOF:
        return "Write EOF";
      case ALREADY_READING:
        return "Already reading";
      case ALREADY_WAITING:
        return "Already waiting";
      case BUFFER_TOO_SMALL:
        return "Buffer too small";
      case IO_ERROR:
        return "I/O error";
      case OTHER:
        return "Other error";
      // No current constant reaches here; a constant added without a case of its own would print
      // as null.
      default:
        return null;
    }
  }
}
