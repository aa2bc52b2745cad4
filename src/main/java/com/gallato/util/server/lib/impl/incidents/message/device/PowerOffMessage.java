/*
 * Power-off message of type device_power_off with no fields of its own. It inherits toJson, so its
 * JSON holds only messageType, receivedTimestamp and deviceId.
 */
package com.gallato.util.server.lib.impl.incidents.message.device;

import io.vertx.core.json.JsonObject;

public class PowerOffMessage extends AbstractDeviceMessage {

    public PowerOffMessage(long receivedTimestamp, long trackingDeviceId) {
        super(receivedTimestamp, trackingDeviceId);
    }

    public PowerOffMessage(JsonObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public String getType() {
        return "device_power_off";
    }
}
