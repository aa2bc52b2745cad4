/*
 * Reads records from a socket in a loop until cancelled, passing each one to the handler and
 * reporting timeouts and read failures to the error handler. The RecordReader's factory maps Empty
 * ids to one shared record, so keep-alives refresh lastRead but are not passed on. One timer at a
 * time checks lastRead when it fires and re-arms for the time left, so records need not restart
 * it. The constructor starts both the timer and the first read.
 */
package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.record.IHandleReadRecord;
import com.gallato.asio.lib.api.record.RecordReader;
import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.data.lib.api.protocol.EmptyRecord;
import com.gallato.util.lib.api.Duration;

/**
 * Reads records from a socket one after the other until cancelled. Reports ReadTimeout when no
 * record arrives within the timeout, and ReadError when the socket fails. The empty records that
 * WriterKeepAlive sends only count as arrivals.
 */
public class RecordReaderKeepAlive implements IHandleReadRecord, IHandleTimeout
{

  public RecordReaderKeepAlive(TCPSocket socket, IRecordFactory factory, IHandleReadRecordKeepAlive handler,
      IHandleKeepAliveError errorHandler, long timeoutMillis)
  {
    this.socket = socket;
    // Empty records all become the same keepAlive instance, so handle_read_record tells them apart
    // by identity; other ids go to the given factory, which may return null.
    this.reader = new RecordReader(socket,
        (info, buffer) -> info.getId() == GallaToProtocol.Major.Empty ? keepAlive : factory.readRecord(info, buffer));
    this.handler = handler;
    this.errorHandler = errorHandler;
    this.timeoutMillis = timeoutMillis;
    lastRead = System.currentTimeMillis();
    // The timeout is counted from construction, before any record arrives.
    startTimer(timeoutMillis);
    reader.read_record(this);
  }

  /**
   * @param priority
   *          - becomes the socket's priority
   */
  public RecordReaderKeepAlive(TCPSocket socket, IRecordFactory factory, IHandleReadRecordKeepAlive handler,
      IHandleKeepAliveError errorHandler, long timeoutMillis, int priority)
  {
    this(socket, factory, handler, errorHandler, timeoutMillis);
    socket.setDefaultPriority(priority);
  }

  public TCPSocket getSocket()
  {
    return socket;
  }

  /**
   * Stops reading and closes the socket.
   */
  public void cancel()
  {
    cancelled = true;
    // The cancelled timer reports OPERATION_CANCELLED, which handle_timeout ignores.
    timer.cancel();
    socket.cancel();
  }

  public boolean is_cancelled()
  {
    return cancelled;
  }

  @Override
  public void handle_read_record(IRecord record, IOMessageCode error)
  {
    // After cancel, the socket completes the pending read with OPERATION_CANCELLED; this check
    // keeps that from being reported as ReadError.
    if (cancelled)
      return;
    if (!error.isOK())
    {
      // No further read is started here, but the timer keeps running, so a ReadTimeout can still
      // follow unless cancel is called.
      errorHandler.handle_keep_alive_error(error, IHandleKeepAliveError.KeepAliveError.ReadError);
      return;
    }
    lastRead = System.currentTimeMillis();
    if (record != keepAlive)
      handler.handle_read_record_keep_alive(record);
    // The record handler may have called cancel, in which case no new read is started.
    if (!cancelled)
      reader.read_record(this);
  }

  @Override
  public void handle_timeout(IOMessageCode error)
  {
    if (!error.isOK() || cancelled)
      return;
    // Example: with a 10000 ms timeout and a record read 7000 ms after the timer started, the
    // timer fires at 10000 and left is 7000 + 10000 - 10000 = 7000, so it is re-armed for 7000 ms.
    long left = lastRead + timeoutMillis - System.currentTimeMillis();
    if (left > 0)
      startTimer(left);
    else
      errorHandler.handle_keep_alive_error(IOMessageCode.OK, IHandleKeepAliveError.KeepAliveError.ReadTimeout);
  }

  //----------------------------------- PRIVATE -------------------------------------------
  private static final IRecord keepAlive = new EmptyRecord();

  private final TCPSocket socket;
  private final RecordReader reader;
  private final IHandleReadRecordKeepAlive handler;
  private final IHandleKeepAliveError errorHandler;
  private final long timeoutMillis;
  private long lastRead;
  private Timer timer;
  private boolean cancelled = false;

  private void startTimer(long millis)
  {
    timer = Asio.waitFromNowOnce(socket.getIOService(), new Duration(millis, Duration.Unit.MILLISECONDS), this);
  }
}
