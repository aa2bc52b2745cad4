/*
 * Device message of type device_connected carrying a connection flag, written under isConnected
 * and read back from the same key, so toJson output rebuilds the same value.
 */
package com.gallato.util.server.lib.impl.incidents.message.device;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public class DeviceConnectedMessage extends AbstractDeviceMessage {

    private final boolean isConnected;

    public DeviceConnectedMessage(long receivedTimestamp, long deviceId, boolean isConnected) {
        super(receivedTimestamp, deviceId);
        this.isConnected = isConnected;
    }

    public DeviceConnectedMessage(JsonObject jsonObject) {
        super(jsonObject);
        // An absent isConnected key gives null from getBoolean, which throws NullPointerException
        // on unboxing into the boolean field.
        this.isConnected = jsonObject.getBoolean("isConnected");
    }

    @Override
    public String getType() {
        return "device_connected";
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        JsonObject jsonObject = super.toJson(dateTimeParser);
        jsonObject.put("isConnected", isConnected);
        return jsonObject;
    }
}
