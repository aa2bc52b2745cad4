package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.protocol.EmptyRecord;
import com.gallato.util.lib.api.Duration;

import java.nio.ByteBuffer;

/**
 * Writes to a socket, in order, and writes an empty record whenever nothing was written for the
 * keep-alive period. A failed empty-record write is reported as WriteError.
 */
public class WriterKeepAlive implements IHandleTimeout
{

  public WriterKeepAlive(TCPSocket socket, IHandleKeepAliveError errorHandler, long keepAliveMillis)
  {
    this.socket = socket;
    this.errorHandler = errorHandler;
    this.keepAliveMillis = keepAliveMillis;
    // The clock starts now, so the first empty record goes out one period after construction
    // unless something is written first.
    lastWrite = System.currentTimeMillis();
    startTimer(keepAliveMillis);
  }

  /**
   * The handler is called once, when the buffer is written or the write failed.
   */
  public void write(ByteBuffer buffer, IHandleWriteKeepAlive handler)
  {
    // Any write postpones the next empty record.
    lastWrite = System.currentTimeMillis();
    socket.write(buffer, handler::handle_write_keep_alive);
  }

  /**
   * Stops the keep-alive and closes the socket.
   */
  public void cancel()
  {
    cancelled = true;
    timer.cancel();
    socket.cancel();
  }

  @Override
  public void handle_timeout(IOMessageCode error)
  {
    if (!error.isOK() || cancelled)
      return;
    // Nothing is sent if a write happened within the period. For example, a period of 10 000 ms
    // with the last write 4 000 ms ago rearms for 6 000 ms.
    long left = lastWrite + keepAliveMillis - System.currentTimeMillis();
    if (left <= 0)
    {
      write(RecordWriter.allocate_and_encode(new EmptyRecord()), writeError -> {
        // A failure after cancel is expected and not reported.
        if (!writeError.isOK() && !cancelled)
          errorHandler.handle_keep_alive_error(writeError, IHandleKeepAliveError.KeepAliveError.WriteError);
      });
      // write() has just set lastWrite, so the next check is one full period away.
      left = keepAliveMillis;
    }
    startTimer(left);
  }

  //----------------------------------- PRIVATE -------------------------------------------
  private final TCPSocket socket;
  private final IHandleKeepAliveError errorHandler;
  private final long keepAliveMillis;
  private long lastWrite;
  private Timer timer;
  private boolean cancelled = false;

  private void startTimer(long millis)
  {
    timer = Asio.waitFromNowOnce(socket.getIOService(), new Duration(millis, Duration.Unit.MILLISECONDS), this);
  }
}
