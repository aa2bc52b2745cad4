/*
 * Device message of type device_battery carrying an int battery reading, written under battery and
 * read back from the same key, so toJson output rebuilds the same values.
 */
package com.gallato.util.server.lib.impl.incidents.message.device;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public class DeviceBatteryMessage extends AbstractDeviceMessage {

    private final int battery;

    public DeviceBatteryMessage(long receivedTimestamp, long deviceId, int battery) {
        super(receivedTimestamp, deviceId);
        this.battery = battery;
    }

    public DeviceBatteryMessage(JsonObject jsonObject) {
        super(jsonObject);
        // getInteger yields null for a missing key, and unboxing it then throws
        // NullPointerException.
        this.battery = jsonObject.getInteger("battery");
    }

    @Override
    public String getType() {
        return "device_battery";
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        JsonObject jsonObject = super.toJson(dateTimeParser);
        jsonObject.put("battery", battery);
        return jsonObject;
    }
}
