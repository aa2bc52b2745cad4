/*
 * Declares a monitor that is started with a count of seconds.
 */
package com.gallato.util.server.lib.monitor;

public interface IMonitoringService {

    void start(int seconds);
}
