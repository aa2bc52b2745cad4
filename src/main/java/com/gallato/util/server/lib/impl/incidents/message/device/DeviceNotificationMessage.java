/*
 * Device message that records a position (timestamp, longitude, latitude) with a type string
 * chosen by the caller. getType returns that string, and the base class writes it under
 * messageType.
 */
package com.gallato.util.server.lib.impl.incidents.message.device;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public class DeviceNotificationMessage extends AbstractDeviceMessage {

    private final long positionTimestamp;
    private final double longitude;
    private final double latitude;
    private final String messageType;

    /**
     * Takes longitude before latitude, the reverse of PositionMessage's constructor, so callers
     * must pass them in this order.
     */
    public DeviceNotificationMessage(long receivedTimestamp, long deviceId, String messageType, long positionTimestamp, double lon, double lat) {
        super(receivedTimestamp, deviceId);
        this.messageType = messageType;
        this.positionTimestamp = positionTimestamp;
        this.longitude = lon;
        this.latitude = lat;
    }

    public DeviceNotificationMessage(JsonObject jsonObject) {
        super(jsonObject);
        // Reads back the messageType key that AbstractMessage.toJson writes from getType, so a
        // message serialized by toJson keeps its type when rebuilt. A missing key leaves the type
        // null rather than failing, unlike the numeric fields below.
        this.messageType = jsonObject.getString("messageType");
        this.positionTimestamp = jsonObject.getLong("positionTimestamp");
        this.longitude = jsonObject.getDouble("longitude");
        this.latitude = jsonObject.getDouble("latitude");
    }

    @Override
    public String getType() {
        return messageType;
    }

    public long getPositionTimestamp() {
        return positionTimestamp;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        JsonObject jsonObject = super.toJson(dateTimeParser);
        jsonObject.put("positionTimestamp", positionTimestamp);
        jsonObject.put("longitude", longitude);
        jsonObject.put("latitude", latitude);
        return jsonObject;
    }
}
