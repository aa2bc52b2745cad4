/*
 * Every five seconds, logs at debug level the bytes per second read and written by the acceptor's
 * IO service. Each run of start snapshots both counters before arming the timer, so each line
 * covers one interval.
 */
package com.gallato.asio.lib.api.stats;

import com.gallato.asio.lib.api.Acceptor;
import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.Timer;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.autolog.Logger;

/**
 * Logs (at debug) the read and write byte rates of the acceptor's IO service every five seconds,
 * until cancelled.
 */
public class ConnectionStats implements IHandleTimeout
{
  public ConnectionStats(Acceptor acceptor)
  {
    this.acceptor = acceptor;
    start();
  }

  public void cancel()
  {
    // This stops only the logging; the acceptor and its service are left as they are.
    timer.cancel();
  }

  @Override
  public void handle_timeout(IOMessageCode error)
  {
    // A cancelled timer arrives with OPERATION_CANCELLED and is not restarted.
    if (error.isOK())
    {
      IOService service = acceptor.getIOService();
      // seconds is 5000 / 1000 = 5; for example 12000 bytes read gives 2400 b/s, using integer
      // division.
      long seconds = interval.inMillis() / 1000;
      logger.debug("I/O stats port " + acceptor.getPort() + ": reads " + (service.getReadCount() - readCount) / seconds
          + " b/s, writes " + (service.getWriteCount() - writeCount) / seconds + " b/s");
      start();
    }
  }

  //----------------------------------- PRIVATE -------------------------------------------
  private static final Logger logger = Logger.getLogger(ConnectionStats.class);
  private static final Duration interval = new Duration(5, Duration.Unit.SECONDS);

  private final Acceptor acceptor;
  private long readCount;
  private long writeCount;
  private Timer timer;

  private void start()
  {
    readCount = acceptor.getIOService().getReadCount();
    writeCount = acceptor.getIOService().getWriteCount();
    timer = Asio.waitFromNowOnce(acceptor.getIOService(), interval, this);
  }
}
