/*
 * Builds an AlarmService with a new AlarmRecipients and the system clock in milliseconds; each
 * call starts another one-second checker thread.
 */
package com.gallato.util.server.lib.impl.incidents.alarm;

import com.gallato.util.server.lib.incidents.alarm.IAlarmService;
import com.gallato.util.server.lib.incidents.alarm.IAlarmServiceFactory;

/**
 * Registered in META-INF/services, where UtilServerLocator finds it.
 */
public class AlarmServiceFactory implements IAlarmServiceFactory {

    @Override
    public IAlarmService createAlarmService() {
        return new AlarmService(new AlarmRecipients(), System::currentTimeMillis);
    }
}
