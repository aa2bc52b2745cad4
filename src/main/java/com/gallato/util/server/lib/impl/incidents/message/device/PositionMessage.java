/*
 * Position fix of type device_position for a tracking device, holding the time of the fix,
 * coordinates and height, satellite count, battery and signal, USB state and cell identifiers
 * (cellId, mcc, mnc, lac). Both constructors fill every field, and toJson writes each one under
 * the key the JSON constructor reads back, so serialization round-trips. Only latitude, longitude
 * and height can be changed, through setters. toJson reads their current values, so a change made
 * before serializing is what the output carries.
 */
package com.gallato.util.server.lib.impl.incidents.message.device;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public class PositionMessage extends AbstractDeviceMessage {

    private final long positionTimestamp;
    private final int satellites;
    private final int battery;
    private final float signal;
    private final boolean usbConnected;
    private final int cellId;
    private final int mcc;
    private final int mnc;
    private final int lac;
    /**
     * Not final, unlike the fields above, so the setters below can replace these three after
     * construction.
     */
    private double latitude;
    private double longitude;
    private double height;

    /**
     * Takes latitude before longitude, the reverse of DeviceNotificationMessage's constructor;
     * trackingDeviceId becomes the parent's deviceId.
     */
    public PositionMessage(long receivedTimestamp, long trackingDeviceId, long positionTimestamp,
                           double latitude, double longitude, double height, int satellites,
                           int battery, float signal, boolean usbConnected, int cellId, int mcc, int mnc, int lac) {
        super(receivedTimestamp, trackingDeviceId);
        this.positionTimestamp = positionTimestamp;
        this.longitude = longitude;
        this.latitude = latitude;
        this.height = height;
        this.satellites = satellites;
        this.battery = battery;
        this.signal = signal;
        this.usbConnected = usbConnected;
        this.cellId = cellId;
        this.mnc = mnc;
        this.mcc = mcc;
        this.lac = lac;
    }

    /**
     * Every key read here must be present, since each getter returns a boxed value and a missing
     * one fails with NullPointerException on unboxing into the primitive field.
     */
    public PositionMessage(JsonObject jsonObject) {
        super(jsonObject);
        this.positionTimestamp = jsonObject.getLong("positionTimestamp");
        this.satellites = jsonObject.getInteger("satellites");
        this.battery = jsonObject.getInteger("battery");
        this.signal = jsonObject.getFloat("signal");
        this.usbConnected = jsonObject.getBoolean("usbConnected");
        this.cellId = jsonObject.getInteger("cellId");
        this.mnc = jsonObject.getInteger("mnc");
        this.mcc = jsonObject.getInteger("mcc");
        this.lac = jsonObject.getInteger("lac");
        this.longitude = jsonObject.getDouble("longitude");
        this.latitude = jsonObject.getDouble("latitude");
        this.height = jsonObject.getDouble("height");
    }

    @Override
    public String getType() {
        return "device_position";
    }

    public long getPositionTimestamp() {
        return positionTimestamp;
    }

    public int getSatellites() {
        return satellites;
    }

    public int getBattery() {
        return battery;
    }

    public float getSignal() {
        return signal;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        JsonObject jsonObject = super.toJson(dateTimeParser);
        jsonObject.put("positionTimestamp", positionTimestamp);
        jsonObject.put("longitude", longitude);
        jsonObject.put("latitude", latitude);
        jsonObject.put("height", height);
        jsonObject.put("satellites", satellites);
        jsonObject.put("battery", battery);
        jsonObject.put("signal", signal);
        jsonObject.put("usbConnected", usbConnected);
        // cellId, mnc, mcc and lac, like usbConnected, have no getters, so this JSON is the only
        // way they leave the object.
        jsonObject.put("cellId", cellId);
        jsonObject.put("mnc", mnc);
        jsonObject.put("mcc", mcc);
        jsonObject.put("lac", lac);
        return jsonObject;
    }
}
