/*
 * Alarm message for a host and daemon, with a numeric value and an optional map of extra fields.
 * Its type string is given by the caller, and the extra fields are written flat next to the fixed
 * keys.
 */
package com.gallato.util.server.lib.impl.incidents.message.alarm;

import com.gallato.util.server.lib.impl.incidents.message.AbstractMessage;
import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

import java.util.Iterator;
import java.util.Map;

public class AlarmMessage extends AbstractMessage {

    private final String hostname;
    private final String messageType;
    private final String daemon;
    private final long value;
    private final Map<String, Object> extraParams;

    public AlarmMessage(long receivedTimestamp, String messageType, String hostName, String daemon, long value, Map<String, Object> extraParams) {
        super(receivedTimestamp);
        this.messageType = messageType;
        this.hostname = hostName;
        this.daemon = daemon;
        this.value = value;
        this.extraParams = extraParams;
    }

    @Override
    public String getType() {
        return messageType;
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        JsonObject json = super.toJson(dateTimeParser);
        json.put("daemon", daemon);
        json.put("hostname", hostname);
        json.put("value", value);
        // Extra entries are written after the fixed keys, so a key that repeats one already
        // present replaces it. For example, extraParams {"value": 9} makes the output value 9
        // whatever the field holds. A null map adds nothing.
        if(extraParams != null){
            Iterator<String> it = extraParams.keySet().iterator();
            while(it.hasNext()){
                String key = it.next();
                json.put(key, extraParams.get(key));
            }
        }
        return json;
    }
}
