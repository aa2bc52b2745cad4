/*
 * Lazily finds the first factory registered with Java's ServiceLoader, builds one alarm service
 * from it and returns that cached instance to every later caller.
 */
package com.gallato.util.server.lib;

import com.gallato.util.server.lib.incidents.alarm.IAlarmService;
import com.gallato.util.server.lib.incidents.alarm.IAlarmServiceFactory;

import java.util.Iterator;
import java.util.ServiceLoader;

public class UtilServerLocator {

    /**
     * Set only under the class lock; stays null until a lookup succeeds.
     */
    private static IAlarmService alarmService;

    public static synchronized IAlarmService getAlarmService() {
        if (alarmService == null) {
            ServiceLoader<IAlarmServiceFactory> loader = ServiceLoader.load(IAlarmServiceFactory.class);
            Iterator<IAlarmServiceFactory> it = loader.iterator();
            // Only the first factory found is used; any others are ignored.
            if (it.hasNext()) {
                IAlarmServiceFactory alarmServiceFactory = it.next();
                alarmService = alarmServiceFactory.createAlarmService();
                return alarmService;
            }
            throw new Error("No alarm service factory registered");
        }
        return alarmService;
    }

}
