/*
 * Adds a device id to the base message, written to and read from the deviceId key, and is the
 * parent of the device messages that follow.
 */
package com.gallato.util.server.lib.impl.incidents.message.device;

import com.gallato.util.server.lib.impl.incidents.message.AbstractMessage;
import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public abstract class AbstractDeviceMessage extends AbstractMessage {

    private final long deviceId;

    public AbstractDeviceMessage(long receivedTimestamp, long deviceId) {
        super(receivedTimestamp);
        this.deviceId = deviceId;
    }

    public AbstractDeviceMessage(JsonObject jsonObject) {
        super(jsonObject);
        // As with receivedTimestamp, an absent deviceId key throws NullPointerException when the
        // null is unboxed.
        this.deviceId = jsonObject.getLong("deviceId");
    }

    public long getDeviceId() {
        return deviceId;
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        // Runs the parent first so the base keys exist before deviceId is added.
        JsonObject jsonObject = super.toJson(dateTimeParser);
        jsonObject.put("deviceId", deviceId);
        return jsonObject;
    }

}
