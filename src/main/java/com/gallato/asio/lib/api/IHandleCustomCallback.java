package com.gallato.asio.lib.api;

/**
 * A callback for IOService.addCustomCallback, which takes any Runnable.
 */
public interface IHandleCustomCallback extends Runnable
{
  /**
   * Run on the service thread when the service reaches this queued callback.
   */
  void handle_custom_callback();

  @Override
  default void run()
  {
    handle_custom_callback();
  }
}
