/*
 * Device message of type device_charging carrying a charging flag, written under isCharging and
 * read back from the same key, so toJson output rebuilds the same value.
 */
package com.gallato.util.server.lib.impl.incidents.message.device;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public class DeviceChargingMessage extends AbstractDeviceMessage {

    private final boolean isCharging;

    public DeviceChargingMessage(long receivedTimestamp, long deviceId, boolean isCharging) {
        super(receivedTimestamp, deviceId);
        this.isCharging = isCharging;
    }

    public DeviceChargingMessage(JsonObject jsonObject) {
        super(jsonObject);
        // A missing isCharging key gives null from getBoolean, which fails on unboxing into the
        // primitive field.
        this.isCharging = jsonObject.getBoolean("isCharging");
    }

    @Override
    public String getType() {
        return "device_charging";
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        JsonObject jsonObject = super.toJson(dateTimeParser);
        jsonObject.put("isCharging", isCharging);
        return jsonObject;
    }
}
