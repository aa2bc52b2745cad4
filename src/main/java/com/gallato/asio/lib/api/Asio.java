package com.gallato.asio.lib.api;

import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.autolog.Logger;

/**
 * Helpers for timers and for running an IOService.
 */
public class Asio
{
  /**
   * Calls the handler on the service thread once the duration has passed (OK), or when the
   * returned timer is cancelled first (OPERATION_CANCELLED).
   */
  public static Timer waitFromNowOnce(IOService service, Duration duration, IHandleTimeout handler)
  {
    // The expiry is an absolute wall-clock time in milliseconds.
    Timer timer = new Timer(service, System.currentTimeMillis() + duration.inMillis(), handler);
    service.schedule(timer);
    return timer;
  }

  /**
   * A timer that never fires: it keeps the service running until it is cancelled.
   */
  public static Timer keepRunning(IOService service)
  {
    // With a Long.MAX_VALUE expiry the timer is always last in the queue, and it keeps run() from
    // finding no work.
    Timer timer = new Timer(service, Long.MAX_VALUE, error -> {});
    service.schedule(timer);
    return timer;
  }

  /**
   * Cancels the timer on the service thread; for callers on other threads.
   */
  public static void cancelTimer(IOService service, Timer timer)
  {
    // Posting the cancel orders it, and its OPERATION_CANCELLED call, with the other callbacks on
    // the service thread.
    service.addCustomCallback(timer::cancel);
  }

  /**
   * Runs the service until it has no more work or is cancelled. An exception thrown by a
   * callback is logged and the service goes on.
   */
  public static void runIOService(IOService service, Logger logger)
  {
    while (true)
    {
      try
      {
        // A callback that throws leaves run(). Calling run() again goes on with the work still
        // queued.
        service.run();
        return;
      }
      catch (RuntimeException e)
      {
        logger.error("Exception in IO service callback", e);
      }
    }
  }
}
