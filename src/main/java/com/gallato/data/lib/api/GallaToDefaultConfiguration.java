/*
 * The default reconnect, keep-alive, timeout and listener-retry durations for protocol
 * connections.
 */
package com.gallato.data.lib.api;

import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.programparameters.GallaToDefaults;

/**
 * Default timing of the protocol connections.
 */
public class GallaToDefaultConfiguration
{
  /**
   * Each constant is the same Duration as the matching GallaToDefaults field.
   */
  public static final Duration DEFAULT_RECONNECT = GallaToDefaults.DefaultReconnect;
  public static final Duration DEFAULT_KEEPALIVE = GallaToDefaults.DefaultKeepAlive;
  public static final Duration DEFAULT_TIME_OUT = GallaToDefaults.DefaultTimeout;
  public static final Duration DEFAULT_LISTENER_RETRY = GallaToDefaults.DefaultListenRetry;
}
