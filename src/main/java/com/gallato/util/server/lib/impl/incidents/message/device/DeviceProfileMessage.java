/*
 * Device message of type device_profile carrying a profile id and description as strings, written
 * under id and description and read back from the same keys.
 */
package com.gallato.util.server.lib.impl.incidents.message.device;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public class DeviceProfileMessage extends AbstractDeviceMessage {

    private final String id;
    private final String description;

    public DeviceProfileMessage(long receivedTimestamp, long deviceId, String id, String description) {
        super(receivedTimestamp, deviceId);
        this.id = id;
        this.description = description;

    }

    public DeviceProfileMessage(JsonObject jsonObject) {
        super(jsonObject);
        // The id key is separate from the deviceId written by the parent. getString leaves either
        // field null when its key is absent, and toJson then writes that null.
        this.id = jsonObject.getString("id");
        this.description = jsonObject.getString("description");
    }

    @Override
    public String getType() {
        return "device_profile";
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        JsonObject jsonObject = super.toJson(dateTimeParser);
        jsonObject.put("id", id);
        jsonObject.put("description", description);
        return jsonObject;
    }
}
