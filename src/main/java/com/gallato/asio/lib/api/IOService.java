package com.gallato.asio.lib.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Event loop: run() calls posted callbacks, expired timers and socket completions, all on the
 * thread that runs it. run() returns once no callback, timer or socket operation is pending, or
 * after cancel(). The other public methods may be called from any thread.
 */
public class IOService
{
  public IOService()
  {
    try
    {
      // Wrapped unchecked, so the constructor declares no IOException.
      selector = Selector.open();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Queues the callback to run on the service thread, after the callbacks queued before it.
   */
  public synchronized void addCustomCallback(Runnable callback)
  {
    callbacks.add(callback);
    // Wakes a blocking select, so the callback runs without waiting for a timer or a socket.
    selector.wakeup();
  }

  /**
   * Makes run() return; pending work stays where it is.
   */
  public synchronized void cancel()
  {
    // The flag is never reset, so every later run() returns at once.
    cancelled = true;
    selector.wakeup();
  }

  /**
   * Total bytes read by the sockets of this service.
   */
  public long getReadCount()
  {
    return readCount;
  }

  /**
   * Total bytes written by the sockets of this service.
   */
  public long getWriteCount()
  {
    return writeCount;
  }

  public void run()
  {
    while (true)
    {
      long wait;
      synchronized (this)
      {
        // With no callbacks, no timers and no pending socket operation, nothing could wake the
        // loop, so it ends.
        if (cancelled || (callbacks.isEmpty() && timers.isEmpty() && operations == 0))
          return;
        // -1: callbacks are waiting, so only look for ready sockets; 0: block until woken up
        wait = !callbacks.isEmpty() ? -1 : timers.isEmpty() ? 0 : Math.max(1, timers.peek().expire - System.currentTimeMillis());
      }
      try
      {
        if (wait < 0)
          selector.selectNow();
        else
          selector.select(wait);
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
      // Ready sockets are served highest priority first; their completions are queued in that order.
      List<SelectionKey> ready = new ArrayList<SelectionKey>(selector.selectedKeys());
      selector.selectedKeys().clear();
      // Negated, so that higher priorities sort first. The sort is stable, so equal priorities
      // keep the selector's order.
      ready.sort(Comparator.comparingInt((SelectionKey key) -> -((Channel) key.attachment()).priority()));
      for (SelectionKey key : ready)
        ((Channel) key.attachment()).ready();
      // Timers run before callbacks. The callbacks queued by socket completions and timers then
      // run in this same round.
      runTimers();
      runCallbacks();
    }
  }

  //----------------------------------- PACKAGE -------------------------------------------
  /**
   * What the selector keys of this service are attached to.
   */
  abstract static class Channel
  {
    abstract int priority();

    abstract void ready();
  }

  final Selector selector;
  // socket and acceptor operations started and not yet completed; guarded by this
  int operations = 0;
  long readCount = 0;
  long writeCount = 0;

  synchronized void schedule(Timer timer)
  {
    // The sequence breaks ties, so timers with the same expire fire in the order they were
    // scheduled.
    timer.sequence = ++timerSequence;
    timers.add(timer);
    selector.wakeup();
  }

  synchronized boolean unschedule(Timer timer)
  {
    // False once the timer has fired or been cancelled; Timer.cancel relies on this.
    return timers.remove(timer);
  }

  //----------------------------------- PRIVATE -------------------------------------------
  private final Queue<Runnable> callbacks = new LinkedList<Runnable>();
  // earliest first, and in the order they were set when they expire together
  private final PriorityQueue<Timer> timers = new PriorityQueue<Timer>(
      Comparator.comparingLong((Timer timer) -> timer.expire).thenComparingLong(timer -> timer.sequence));
  private long timerSequence = 0;
  private boolean cancelled = false;

  // One timer at a time, so a handler can still cancel another timer that is due.
  private void runTimers()
  {
    // The time is read once, so a timer set by a handler for a later millisecond waits for the
    // next round.
    long now = System.currentTimeMillis();
    while (true)
    {
      Timer timer;
      synchronized (this)
      {
        if (timers.isEmpty() || timers.peek().expire > now)
          return;
        timer = timers.poll();
      }
      // Called outside the lock, so the handler can schedule or cancel timers and other threads
      // are not held up.
      timer.handler.handle_timeout(IOMessageCode.OK);
    }
  }

  // Only the callbacks queued so far, so callbacks that queue more do not keep sockets waiting.
  private void runCallbacks()
  {
    int count;
    synchronized (this)
    {
      // Fixed up front, so callbacks queued while this runs wait for the next round.
      count = callbacks.size();
    }
    while (count-- > 0)
    {
      Runnable callback;
      synchronized (this)
      {
        callback = callbacks.poll();
      }
      // Run outside the lock, so other threads can queue callbacks meanwhile.
      callback.run();
    }
  }
}
