/*
 * Tests AlarmService with a recipient that records texts and addresses, and a time source that
 * reads the field now, so tests move time by hand. Values fed through newValue are checked against
 * the alarm's rule, and a breach sends one text until it ends. checkUpdates raises alarms that got
 * no value in time. Alarms and the whole service can be disabled, and parameters choose the
 * recipients.
 */
package com.gallato.util.server.lib.impl.incidents.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallato.util.lib.api.programparameters.Parameter;
import com.gallato.util.server.lib.incidents.alarm.IAlarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the rules on a clock the test moves; the recipients keep what they were sent.
 */
class AlarmServiceTest {

    /**
     * Milliseconds, while alarm times are given in seconds, so 60 s is 60_000 here.
     */
    private long now = 1_000_000L;
    private final List<String> sent = new ArrayList<>();
    private final List<String> to = new ArrayList<>();
    private final AlarmService service = new AlarmService(new AlarmRecipients() {
        @Override
        public void send(List<String> emails, List<Long> smss, List<String> telegrams, String text) {
            sent.add(text);
            to.add(emails + " " + smss + " " + telegrams);
        }
    }, () -> now);

    @AfterEach
    void stop() {
        service.stop();
    }

    @Test
    void maximumRaisesOncePerBreach() {
        // Maximum 100 with a 60 s update time: 100 is within the rule, 101 starts a breach and
        // raises, and 150 continues it silently.
        IAlarm alarm = service.createAlarmMaxNumber("heap", Map.of("daemon", "dataserver"), 60, 100);
        alarm.newValue(100);
        alarm.newValue(101);
        alarm.newValue(150);
        assertEquals(List.of("heap: value 101 over the maximum 100 {daemon=dataserver}"), sent);
        // A value within the rule ends the breach, and so do maxNoUpdateTime seconds without values.
        alarm.newValue(50);
        alarm.newValue(102);
        // Exactly 60 s passes, so the breach from 102 still holds and 103 is silent; after 60_001
        // ms more the gap has ended it and 104 raises again.
        now += 60_000;
        alarm.newValue(103);
        now += 60_001;
        alarm.newValue(104);
        assertEquals(List.of("heap: value 101 over the maximum 100 {daemon=dataserver}", "heap: value 102 over the maximum 100 {daemon=dataserver}",
                "heap: value 104 over the maximum 100 {daemon=dataserver}"), sent);
    }

    @Test
    void increasingRaisesOnARiseOverTheLimit() {
        // Rises count from the previous value: 510 to 521 (+11) raises; 521 to 540 (+19) continues
        // that breach silently; 540 to 545 (+5) ends it; 545 to 556 (+11) raises again.
        IAlarm alarm = service.createAlarmIncreasingNumber("queue", 60, 10);
        alarm.newValue(500);
        alarm.newValue(510);
        alarm.newValue(521);
        alarm.newValue(540);
        alarm.newValue(545);
        alarm.newValue(556);
        assertEquals(List.of("queue: value 521 rose more than 10 from 510", "queue: value 556 rose more than 10 from 545"), sent);
    }

    @Test
    void plainAlarmRaisesOnceWhenNoValueComes() {
        service.createAlarm("feed", 30);
        // Exactly 30 s without a value is not yet late; one millisecond more raises, and a second
        // check does not repeat it.
        now += 30_000;
        service.checkUpdates();
        assertEquals(List.of(), sent);
        now += 1;
        service.checkUpdates();
        service.checkUpdates();
        assertEquals(List.of("feed: no value for 30 s"), sent);
    }

    @Test
    void plainAlarmIsReArmedByAValue() {
        IAlarm alarm = service.createAlarm("feed", 30);
        now += 30_001;
        service.checkUpdates();
        // A value re-arms the alarm, so the next gap over 30 s raises again.
        alarm.newValue(1);
        service.checkUpdates();
        now += 30_001;
        service.checkUpdates();
        assertEquals(List.of("feed: no value for 30 s", "feed: no value for 30 s"), sent);
    }

    @Test
    void alertsAndDisabling() {
        IAlarm alarm = service.createAlarmMaxNumber("heap", null, 60, 100);
        alarm.alert(2);
        // Only the first alert is sent: while the service is disabled, alerts and breaches are
        // dropped, and an alarm disabled on its own stays silent after the service is enabled
        // again.
        service.disableAlarms();
        alarm.alert(3);
        alarm.newValue(200);
        service.enableAlarms();
        alarm.disable();
        alarm.alert(4);
        alarm.newValue(50);
        alarm.newValue(201);
        assertEquals(List.of("heap: alert level 2"), sent);
    }

    @Test
    void raisesGoToTheRecipientsGivenByTheParameters() {
        service.setParameters(Map.of("alarm_emails", new Parameter("alarm_emails", "ops@example.org, dev@example.org", ""),
                "alarm_sms", new Parameter("alarm_sms", "4712345678", "")));
        // The defaults apply only where the parameters gave no recipient, so the SMS number from
        // the parameters stays and the Telegram list is empty.
        service.setDefaultSMSIfNotSet();
        service.setDefaultTelegramIfNotSet();
        service.createAlarm("feed", 30).alert(1);
        // The comma-separated e-mails are split and trimmed, and the SMS number becomes a Long.
        assertEquals(List.of("[ops@example.org, dev@example.org] [4712345678] []"), to);
    }
}
