package com.gallato.util.server.lib.api.alarm;

/**
 * Implementations are found through ServiceLoader, so they must be registered as a service
 * provider.
 */
public interface IAlarmServiceFactory {

    IAlarmService createAlarmService();
}
