/*
 * Device message of type device_attributes that carries an arbitrary JsonObject of attributes and
 * flattens it into the serialized output.
 */
package com.gallato.util.server.lib.impl.incidents.message.device;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public class DeviceAttributesMessage extends AbstractDeviceMessage {

    private final JsonObject attributes;

    public DeviceAttributesMessage(long receivedTimestamp, long deviceId, JsonObject attributes) {
        super(receivedTimestamp, deviceId);
        this.attributes = attributes;
    }

    public DeviceAttributesMessage(JsonObject jsonObject) {
        super(jsonObject);
        // The whole input becomes the attributes, including receivedTimestamp, deviceId and
        // messageType.
        this.attributes = jsonObject;
    }

    @Override
    public String getType() {
        return "device_attributes";
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        JsonObject jsonObject = super.toJson(dateTimeParser);
        // mergeIn overwrites keys already present, so an attribute named like a header key, such
        // as deviceId, wins over the value super just wrote.
        jsonObject.mergeIn(attributes);
        return jsonObject;
    }
}
