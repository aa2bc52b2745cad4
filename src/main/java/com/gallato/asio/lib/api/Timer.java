package com.gallato.asio.lib.api;

/**
 * A one-shot timer of an IOService, made by Asio.waitFromNowOnce or Asio.keepRunning.
 */
public class Timer
{
  /**
   * Before it fires, the handler is called with OPERATION_CANCELLED instead; afterwards it does
   * nothing.
   */
  public void cancel()
  {
    // Once fired or cancelled, the timer is no longer scheduled, so the handler is called at most
    // once.
    if (service.unschedule(this))
    {
      service.addCustomCallback(() -> handler.handle_timeout(IOMessageCode.OPERATION_CANCELLED));
    }
  }

  //----------------------------------- PACKAGE -------------------------------------------
  Timer(IOService service, long expire, IHandleTimeout handler)
  {
    this.service = service;
    this.expire = expire;
    this.handler = handler;
  }

  final IOService service;
  final long expire;
  final IHandleTimeout handler;
  /**
   * Set by IOService.schedule to order timers that share an expire.
   */
  long sequence;
}
