/*
 * Checks the IOService run loop through the Asio helpers. Timers fire by due time, and a cancelled
 * one reports OPERATION_CANCELLED. Callbacks posted from another thread run in posting order on
 * the running thread and carry on past one that throws. Cancelling the service makes run return
 * with work still pending. Each test is cut off after 10 seconds.
 */
package com.gallato.asio.lib.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AsioTest
{
  private static Duration ms(long millis)
  {
    return new Duration(millis, Duration.Unit.MILLISECONDS);
  }

  @Test
  void timersFireInOrderAndACancelledOneReportsTheCancel()
  {
    IOService service = new IOService();
    List<String> events = new ArrayList<String>();
    Asio.waitFromNowOnce(service, ms(60), error -> events.add("60 " + error.name()));
    Asio.waitFromNowOnce(service, ms(20), error -> events.add("20 " + error.name()));
    Timer cancelled = Asio.waitFromNowOnce(service, ms(40), error -> events.add("40 " + error.name()));
    // The 1 ms timer cancels the 40 ms one, so its OPERATION_CANCELLED comes before the 20 ms
    // timer's OK.
    Asio.waitFromNowOnce(service, ms(1), error -> cancelled.cancel());
    // run returns once no timer is left
    service.run();
    assertEquals(List.of("40 OPERATION_CANCELLED", "20 OK", "60 OK"), events);
  }

  @Test
  void callbacksFromAnotherThreadRunInOrderOnTheServiceThreadUntilKeepRunningIsCancelled() throws Exception
  {
    IOService service = new IOService();
    // This timer keeps runIOService from returning until the poster cancels it as its last step.
    Timer keepRunning = Asio.keepRunning(service);
    List<String> events = new ArrayList<String>();
    Thread poster = new Thread(() -> {
      service.addCustomCallback(() -> events.add("lambda " + Thread.currentThread().getName()));
      service.addCustomCallback(() -> {
        throw new IllegalStateException("logged, and the service goes on");
      });
      service.addCustomCallback(new IHandleCustomCallback()
      {
        @Override
        public void handle_custom_callback()
        {
          events.add("handler " + Thread.currentThread().getName());
        }
      });
      Asio.cancelTimer(service, keepRunning);
    });
    poster.start();
    Asio.runIOService(service, Logger.getLogger(AsioTest.class));
    poster.join();
    String runner = Thread.currentThread().getName();
    // The throwing callback adds no entry, and both other callbacks ran on the test thread that
    // called runIOService.
    assertEquals(List.of("lambda " + runner, "handler " + runner), events);
  }

  @Test
  void cancelStopsTheServiceWithWorkPending()
  {
    IOService service = new IOService();
    Asio.keepRunning(service);
    service.addCustomCallback(service::cancel);
    // would not return without the cancel
    service.run();
  }
}
