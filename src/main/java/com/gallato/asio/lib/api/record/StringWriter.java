package com.gallato.asio.lib.api.record;

import com.gallato.asio.lib.api.IHandleWrite;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.TCPSocket;

import java.nio.ByteBuffer;

/**
 * Writes string to a TCPSocket, terminated with the configured terminator (CR by default)
 */
public class StringWriter
{

  public StringWriter(TCPSocket socket)
  {
    super();
    this.socket = socket;
  }

  public TCPSocket socket()
  {
    return socket;
  }

  /**
   * How to terminate strings sent
   */
  public static enum Terminator
  {
    CR, LF, CRLF
  }
  
  public void setTerminator(Terminator terminator)
  {
    this.terminator = terminator;
  }

  /**
   * Sends the string terminated with the configured terminator
   * @param string
   *          - the text to send
   * @param callback
   *          - callback when the string is sent
   */
  public void write_string(String string, IHandleWriteString callback)
  {
    // getBytes uses the platform default charset, so non-ASCII text depends on where this runs.
    byte[] bytes = string.getBytes();
    // room for the longest terminator (CRLF)
    ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 2);
    buffer.put(bytes);
    switch(terminator)
    {
      case CR:
        buffer.put(CR);
        break;
      case LF:
        buffer.put(LF);
        break;
      case CRLF:
        buffer.put(CR);
        buffer.put(LF);
        break;
    }
    // Flip sets the limit to the bytes actually written, so the unused spare byte is never sent.
    buffer.flip();
    socket.write(buffer, new HandlerHelper(callback));
  }

  private final static byte CR = 13;
  private final static byte LF = 10;

  private final TCPSocket socket;
  /**
   * CR is the default; call setTerminator before writing to change it.
   */
  private Terminator terminator = Terminator.CR;
  
  // forwards the write completion to the string write handler
  private static class HandlerHelper implements IHandleWrite
  {
    public HandlerHelper(IHandleWriteString handler)
    {
      super();
      this.handler = handler;
    }
    
    private final IHandleWriteString handler;
    
    @Override
    public void handle_write(IOMessageCode error)
    {
      handler.handle_write_string(error);
    }
  };
}
