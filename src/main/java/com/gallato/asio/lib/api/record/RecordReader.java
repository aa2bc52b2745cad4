package com.gallato.asio.lib.api.record;

import com.gallato.asio.lib.api.IHandleRead;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Reads records from a TCPSocket as RecordWriter writes them: the header (id, then body size),
 * then the body, which the factory turns into a record. It reads no byte past the record, so the
 * socket can be handed on afterwards.
 */
public class RecordReader
{

  public RecordReader(TCPSocket socket, IRecordFactory factory)
  {
    this.socket = socket;
    this.factory = factory;
  }

  public static void readOneRecord(TCPSocket socket, IRecordFactory factory, IHandleReadRecord handler)
  {
    new RecordReader(socket, factory).read_record(handler);
  }

  /**
   * Reads one record.
   */
  public void read_record(IHandleReadRecord handler)
  {
    // Each record gets fresh buffers, so a handler may start the next read_record right away.
    ByteBuffer header = ByteBuffer.allocate(RecordInfo.size);
    read(header, error -> {
      if (!error.isOK())
      {
        handler.handle_read_record(null, error);
        return;
      }
      header.flip();
      RecordInfo info = new RecordInfo(header);
      // A body size of 0 completes at once, inside this call.
      ByteBuffer body = ByteBuffer.allocate(info.getRecordSize());
      read(body, bodyError -> {
        if (bodyError.isOK())
        {
          body.flip();
          // The factory may give null for an unknown id; the code passed on is still OK.
          handler.handle_read_record(factory.readRecord(info, body), bodyError);
        }
        else
        {
          handler.handle_read_record(null, bodyError);
        }
      });
    });
  }

  //----------------------------------- PRIVATE -------------------------------------------
  private final TCPSocket socket;
  private final IRecordFactory factory;

  // fills the buffer, then calls the handler
  private void read(ByteBuffer buffer, IHandleRead handler)
  {
    // An empty buffer completes at once, inside this call and not through the service queue.
    if (!buffer.hasRemaining())
    {
      handler.handle_read(IOMessageCode.OK);
      return;
    }
    socket.read_some(buffer, error -> {
      // A short read repeats until the buffer is full. The buffer is sized exactly, so no byte
      // past the record is read.
      if (error.isOK() && buffer.hasRemaining())
        read(buffer, handler);
      else
        handler.handle_read(error);
    });
  }
}
