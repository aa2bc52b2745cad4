/*
 * Builds the alarm service; the locator finds implementations through ServiceLoader.
 */
package com.gallato.util.server.lib.incidents.alarm;

public interface IAlarmServiceFactory {

    IAlarmService createAlarmService();
}
