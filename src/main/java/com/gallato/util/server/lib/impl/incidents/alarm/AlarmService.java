/*
 * Runs one daemon thread that, once a second, walks the shared alarm list to catch plain alarms
 * whose values stopped, while callers push values into each alarm through newValue. Both paths end
 * in an alarm's raise. raise drops the report when the service or that alarm is switched off;
 * otherwise it logs a warning and hands the live e-mail, SMS and Telegram lists, with the text, to
 * AlarmRecipients. newValue and checkUpdate hold the alarm's own lock.
 */
package com.gallato.util.server.lib.impl.incidents.alarm;

import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.programparameters.Parameter;
import com.gallato.util.server.lib.incidents.alarm.IAlarm;
import com.gallato.util.server.lib.incidents.alarm.IAlarmService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * Alarms raise once per breach and report it to the recipients. A plain alarm (createAlarm) breaches
 * when no value comes for maxNoUpdateTime seconds, a maximum alarm when a value is over the maximum,
 * an increasing alarm when a value rises more than maxValue over the one before. The breach of the
 * two value alarms ends with a value that keeps the rule or with maxNoUpdateTime seconds without
 * values; that of a plain alarm with the next value. The recipients come from the parameters of
 * getParameters, given through setParameters or, by setDefault*IfNotSet, from those parameters
 * themselves when a list is still empty.
 */
public class AlarmService implements IAlarmService {

    private static final Logger LOGGER = Logger.getLogger(AlarmService.class);

    private enum Rule { NO_UPDATE, MAX_NUMBER, INCREASING_NUMBER }

    private final AlarmRecipients recipients;
    private final LongSupplier clock;
    /**
     * Copy-on-write, so the checker thread iterates a snapshot while disable removes entries from
     * other threads without a ConcurrentModificationException.
     */
    private final List<Alarm> alarms = new CopyOnWriteArrayList<>();
    /**
     * A daemon thread, so pending checks do not keep the JVM from exiting.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Alarm update checker");
        thread.setDaemon(true);
        return thread;
    });
    private final Parameter emailsParameter = new Parameter("alarm_emails", null, "E-mail addresses that alarms are sent to, comma separated");
    private final Parameter smsParameter = new Parameter("alarm_sms", null, "Phone numbers that alarms are sent to by SMS, comma separated");
    private final Parameter telegramsParameter = new Parameter("alarm_telegrams", null, "Telegram ids that alarms are sent to, comma separated");
    /**
     * The getters and every send get these same list objects, not copies.
     */
    private final List<String> emails = new ArrayList<>();
    private final List<Long> smss = new ArrayList<>();
    private final List<String> telegrams = new ArrayList<>();
    /**
     * Volatile because raise reads it on any thread. Rule state still changes while it is off, so
     * a breach swallowed then is not raised after enableAlarms until that breach ends.
     */
    private volatile boolean enabled = true;

    /**
     * Package-private. AlarmServiceFactory passes System::currentTimeMillis, whose milliseconds
     * silent compares against; the first check runs one second after construction.
     */
    AlarmService(AlarmRecipients recipients, LongSupplier clock) {
        this.recipients = recipients;
        this.clock = clock;
        scheduler.scheduleAtFixedRate(this::checkUpdates, 1, 1, TimeUnit.SECONDS);
    }

    void checkUpdates() {
        for (Alarm alarm : alarms) {
            alarm.checkUpdate();
        }
    }

    @Override
    public void stop() {
        scheduler.shutdown();
    }

    @Override
    public Parameter[] getParameters() {
        return new Parameter[] {emailsParameter, smsParameter, telegramsParameter};
    }

    @Override
    public void setParameters(Map<String, Parameter> validParameters) {
        // A name missing from the map gives null, which fill ignores, so that list keeps its
        // entries.
        fill(emails, validParameters.get(emailsParameter.getName()), String::valueOf);
        fill(smss, validParameters.get(smsParameter.getName()), Long::valueOf);
        fill(telegrams, validParameters.get(telegramsParameter.getName()), String::valueOf);
    }

    @Override
    public void setDefaultSMSIfNotSet() {
        // Fills from the service's own Parameter. Its value is the null default unless something
        // set it, and with null fill leaves the list empty.
        if (smss.isEmpty()) {
            fill(smss, smsParameter, Long::valueOf);
        }
    }

    @Override
    public void setDefaultTelegramIfNotSet() {
        if (telegrams.isEmpty()) {
            fill(telegrams, telegramsParameter, String::valueOf);
        }
    }

    @Override
    public void setDefaultEmailIfNotSet() {
        if (emails.isEmpty()) {
            fill(emails, emailsParameter, String::valueOf);
        }
    }

    /**
     * Replaces the list by the parameter's comma-separated value, when the parameter has one.
     */
    private static <T> void fill(List<T> list, Parameter parameter, Function<String, T> parse) {
        // Clears the list only when there is a value. Items are split on commas and trimmed, so
        // "a, b" gives [a, b], and an empty value gives one empty item. Long.valueOf throws
        // NumberFormatException for an SMS item that is not a whole number.
        if (parameter != null && parameter.getValue() != null) {
            list.clear();
            for (String item : parameter.getValue().split(",")) {
                list.add(parse.apply(item.trim()));
            }
        }
    }

    @Override
    public List<String> getEmails() {
        return emails;
    }

    @Override
    public List<Long> getSMSs() {
        return smss;
    }

    @Override
    public List<String> getTelegrams() {
        return telegrams;
    }

    @Override
    public void enableAlarms() {
        enabled = true;
    }

    @Override
    public void disableAlarms() {
        enabled = false;
    }

    @Override
    public IAlarm createAlarm(String name, int maxNoUpdateTime) {
        return add(new Alarm(name, null, Rule.NO_UPDATE, maxNoUpdateTime, 0));
    }

    @Override
    public IAlarm createAlarmMaxNumber(String name, Map<String, Object> extraParams, int maxNoUpdateTime, long maxValue) {
        return add(new Alarm(name, extraParams, Rule.MAX_NUMBER, maxNoUpdateTime, maxValue));
    }

    @Override
    public IAlarm createAlarmIncreasingNumber(String name, int maxNoUpdateTime, int maxValue) {
        return add(new Alarm(name, null, Rule.INCREASING_NUMBER, maxNoUpdateTime, maxValue));
    }

    private IAlarm add(Alarm alarm) {
        alarms.add(alarm);
        return alarm;
    }

    private class Alarm implements IAlarm {

        private final String name;
        private final Map<String, Object> extraParams;
        private final Rule rule;
        private final int maxNoUpdateTime;
        private final long maxValue;
        private Long lastValue;
        /**
         * Set at creation, so a plain alarm that never gets a value raises at the first one-second
         * check after more than maxNoUpdateTime seconds.
         */
        private long lastUpdate = clock.getAsLong();
        private boolean raised;
        private boolean disabled;

        Alarm(String name, Map<String, Object> extraParams, Rule rule, int maxNoUpdateTime, long maxValue) {
            this.name = name;
            this.extraParams = extraParams;
            this.rule = rule;
            this.maxNoUpdateTime = maxNoUpdateTime;
            this.maxValue = maxValue;
        }

        @Override
        public synchronized void newValue(long value) {
            long now = clock.getAsLong();
            // NO_UPDATE never breaches here. With a maximum of 100, 101 breaches and 100 does not.
            // For an increasing alarm with maxValue 5 and last value 10, 16 breaches (a rise of 6)
            // and 15 does not; the first value never breaches because lastValue is still null.
            boolean breach = rule == Rule.MAX_NUMBER && value > maxValue
                    || rule == Rule.INCREASING_NUMBER && lastValue != null && value - lastValue > maxValue;
            // A breach that is already raised is raised again only after silence, measured against
            // the previous update because lastUpdate changes below. With maxNoUpdateTime 30,
            // breaching values at 0 and 31000 ms raise twice.
            if (breach && (!raised || silent(now))) {
                raise("value " + value + (rule == Rule.MAX_NUMBER ? " over the maximum " + maxValue
                        : " rose more than " + maxValue + " from " + lastValue));
            }
            // Any value that keeps the rule clears raised, and so does any value at all for a
            // plain alarm.
            raised = breach;
            lastValue = value;
            lastUpdate = now;
        }

        synchronized void checkUpdate() {
            if (rule == Rule.NO_UPDATE && !raised && silent(clock.getAsLong())) {
                // Set before raise so that later ticks stay quiet until newValue clears it.
                raised = true;
                raise("no value for " + maxNoUpdateTime + " s");
            }
        }

        private boolean silent(long now) {
            // Multiplies in long, so large second counts do not overflow int. For example, 3 s
            // gives 3000 ms, and silence needs strictly more than that.
            return now - lastUpdate > maxNoUpdateTime * 1000L;
        }

        @Override
        public void alert(int level) {
            // Raises whatever the rule and raised state, and without the alarm's lock.
            raise("alert level " + level);
        }

        @Override
        public void disable() {
            disabled = true;
            // Removal stops the checker from visiting this alarm; the flag also stops raise for
            // callers still holding it.
            alarms.remove(this);
        }

        private void raise(String reason) {
            if (!enabled || disabled) {
                return;
            }
            String text = name + ": " + reason + (extraParams == null ? "" : " " + extraParams);
            LOGGER.warn("Alarm " + text);
            recipients.send(emails, smss, telegrams, text);
        }
    }
}
