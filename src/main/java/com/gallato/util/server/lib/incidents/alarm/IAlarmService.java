/*
 * Declares an alarm service that holds parameters and email, SMS and Telegram contact lists,
 * switches all alarms on or off, and builds named alarms, each with a maximum time without update
 * and, for two kinds, a maximum value.
 */
package com.gallato.util.server.lib.incidents.alarm;

import com.gallato.util.lib.api.programparameters.Parameter;

import java.util.List;
import java.util.Map;

public interface IAlarmService {

    void stop();

    Parameter[] getParameters();

    void setParameters(Map<String, Parameter> validParameters);

    void setDefaultSMSIfNotSet();

    void setDefaultTelegramIfNotSet();

    void setDefaultEmailIfNotSet();

    List<String> getEmails();

    List<Long> getSMSs();

    List<String> getTelegrams();

    void enableAlarms();

    void disableAlarms();

    IAlarm createAlarm(String name, int maxNoUpdateTime);

    IAlarm createAlarmMaxNumber(String name, Map<String, Object> extraParams, int maxNoUpdateTime, long maxValue);

    IAlarm createAlarmIncreasingNumber(String name, int maxNoUpdateTime, int maxValue);
}
