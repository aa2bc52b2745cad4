/*
 * Device message of type device_sensor_data that carries only a position timestamp, written under
 * positionTimestamp and read back from the same key, so a message serialized by toJson can be
 * rebuilt.
 */
package com.gallato.util.server.lib.impl.incidents.message.device;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public class SensorDataMessage extends AbstractDeviceMessage {

    private final long positionTimestamp;

    public SensorDataMessage(long receivedTimestamp, long trackingDeviceId, long positionTimestamp) {
        super(receivedTimestamp, trackingDeviceId);
        this.positionTimestamp = positionTimestamp;

    }

    public SensorDataMessage(JsonObject jsonObject) {
        super(jsonObject);
        // A missing positionTimestamp key throws NullPointerException when the null from getLong
        // is unboxed.
        this.positionTimestamp = jsonObject.getLong("positionTimestamp");
    }

    @Override
    public String getType() {
        return "device_sensor_data";
    }

    public long getPositionTimestamp() {
        return positionTimestamp;
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        JsonObject jsonObject = super.toJson(dateTimeParser);
        jsonObject.put("positionTimestamp", positionTimestamp);
        return jsonObject;
    }
}
