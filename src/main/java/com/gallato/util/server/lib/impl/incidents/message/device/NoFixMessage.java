/*
 * Device message of type device_no_fix that records a sample time, written under sampleTime and
 * read back from the same key, so toJson output rebuilds the same value.
 */
package com.gallato.util.server.lib.impl.incidents.message.device;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public class NoFixMessage extends AbstractDeviceMessage {

    private final long sampleTime;

    public NoFixMessage(long receivedTimestamp, long deviceId, long sampleTime) {
        super(receivedTimestamp, deviceId);
        this.sampleTime = sampleTime;
    }

    public NoFixMessage(JsonObject jsonObject) {
        super(jsonObject);
        // An absent sampleTime key throws NullPointerException when the null from getLong is
        // unboxed.
        this.sampleTime = jsonObject.getLong("sampleTime");
    }

    @Override
    public String getType() {
        return "device_no_fix";
    }

    public long getSampleTime() {
        return sampleTime;
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        JsonObject jsonObject = super.toJson(dateTimeParser);
        jsonObject.put("sampleTime", sampleTime);
        return jsonObject;
    }
}
