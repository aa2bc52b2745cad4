/*
 * Ping message of type device_ping that carries only the base fields, so its JSON holds
 * messageType, receivedTimestamp and deviceId and nothing else.
 */
package com.gallato.util.server.lib.impl.incidents.message.device;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public class DevicePingMessage extends AbstractDeviceMessage {

    public DevicePingMessage(long receivedTimestamp, long deviceId) {
        super(receivedTimestamp, deviceId);
    }

    public DevicePingMessage(JsonObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public String getType() {
        return "device_ping";
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        // Adds no keys of its own.
        return super.toJson(dateTimeParser);
    }
}
