package com.gallato.util.server.lib.incidents.alarm;

/**
 * Alarm handle created by an IAlarmService; the service decides when updates and alerts are
 * reported.
 */
public interface IAlarm {

    /**
     * Update the current value of the alarm.
     *
     * @param value new value
     */
    void newValue(long value);

    /**
     * Trigger the alarm.
     *
     * @param level alarm level
     */
    void alert(int level);

    /**
     * Disable the alarm.
     */
    void disable();
}
