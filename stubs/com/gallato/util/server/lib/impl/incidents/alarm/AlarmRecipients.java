/*
 * Stand-in for the e-mail, SMS and Telegram gateways that deliver alarms; they are outside services
 * of the back end and not part of this tree. It only logs what would be sent to whom.
 */
package com.gallato.util.server.lib.impl.incidents.alarm;

import com.gallato.util.lib.api.autolog.Logger;

import java.util.List;

public class AlarmRecipients {

    private static final Logger LOGGER = Logger.getLogger(AlarmRecipients.class);

    public void send(List<String> emails, List<Long> smss, List<String> telegrams, String text) {
        for (String email : emails) {
            LOGGER.info("Would e-mail " + email + ": " + text);
        }
        for (Long sms : smss) {
            LOGGER.info("Would send an SMS to " + sms + ": " + text);
        }
        for (String telegram : telegrams) {
            LOGGER.info("Would send a Telegram message to " + telegram + ": " + text);
        }
    }
}
