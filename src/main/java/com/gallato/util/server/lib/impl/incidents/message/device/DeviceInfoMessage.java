/*
 * Device status snapshot of type device_info holding battery level, signal, USB connection,
 * temperature and charging state. Both constructors fill the same five fields. toJson writes each
 * field under the key the JSON constructor reads, so a serialized message can be parsed back into
 * the same values.
 */
package com.gallato.util.server.lib.impl.incidents.message.device;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public class DeviceInfoMessage extends AbstractDeviceMessage {

    private final int battery;
    private final float signal;
    private final boolean usbConnected;
    private final float temperature;
    private final boolean charging;


    public DeviceInfoMessage(long receivedTimestamp, long deviceId, int battery, float signal, boolean usbConnected, float temperature, boolean charging) {
        super(receivedTimestamp, deviceId);
        this.battery = battery;
        this.signal = signal;
        this.usbConnected = usbConnected;
        this.temperature = temperature;
        this.charging = charging;
    }

    /**
     * All five keys must be present: each getter returns a boxed value, and a missing key leaves
     * null, which fails on unboxing into the primitive fields.
     */
    public DeviceInfoMessage(JsonObject jsonObject) {
        super(jsonObject);
        this.battery = jsonObject.getInteger("battery");
        this.signal = jsonObject.getFloat("signal");
        this.usbConnected = jsonObject.getBoolean("usbConnected");
        this.temperature = jsonObject.getFloat("temperature");
        this.charging = jsonObject.getBoolean("charging");
    }

    @Override
    public String getType() {
        return "device_info";
    }

    /**
     * Only battery and signal have getters; usbConnected, temperature and charging reach callers
     * only through toJson.
     */
    public int getBattery() {
        return battery;
    }

    public float getSignal() {
        return signal;
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        JsonObject jsonObject = super.toJson(dateTimeParser);
        jsonObject.put("battery", battery);
        jsonObject.put("signal", signal);
        jsonObject.put("usbConnected", usbConnected);
        jsonObject.put("temperature", temperature);
        jsonObject.put("charging", charging);
        return jsonObject;
    }
}
