/*
 * Checks the JSON form of incident messages. Each toJson writes a messageType, the received time
 * and the message's fields, with times as epoch milliseconds. A message built from its own JSON
 * must write the same JSON again. Extra maps or objects given to a message are merged in after the
 * fixed fields.
 */
package com.gallato.util.server.lib.impl.incidents.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallato.util.server.lib.impl.incidents.message.alarm.AlarmMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.DeviceAttributesMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.DeviceNotificationMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.PositionMessage;
import com.gallato.util.server.lib.impl.incidents.message.event.ControlPassingMessage;
import com.gallato.util.server.lib.parser.DefaultDateTimeParser;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

class IncidentMessagesTest {

    private static final DefaultDateTimeParser PARSER = new DefaultDateTimeParser();
    /**
     * Two distinct epoch-millisecond times, so the JSON shows which field received which value.
     */
    private static final long RECEIVED = 1700000000123L;
    private static final long POSITION = 1700000000001L;

    @Test
    void deviceMessagesWriteTheirFieldsAndDatesAsEpochMillisAndReadThemBack() {
        // Latitude 59.5 comes before longitude 10.25 in the arguments, and the last four are
        // cellId 11, mcc 242, mnc 1 and lac 3; the device id is written as a long.
        JsonObject position = new PositionMessage(RECEIVED, 42, POSITION, 59.5, 10.25, 12.5, 7, 80, 0.5F, true, 11, 242, 1, 3).toJson(PARSER);
        assertEquals(new JsonObject().put("messageType", "device_position").put("receivedTimestamp", RECEIVED).put("deviceId", 42L)
                .put("positionTimestamp", POSITION).put("longitude", 10.25).put("latitude", 59.5).put("height", 12.5).put("satellites", 7)
                .put("battery", 80).put("signal", 0.5F).put("usbConnected", true).put("cellId", 11).put("mnc", 1).put("mcc", 242).put("lac", 3), position);
        // Reading the JSON back and writing it again must give an equal object.
        assertEquals(position, new PositionMessage(position).toJson(PARSER));

        // The notification takes longitude first and is addressed by the caller's type, which survives a round trip.
        DeviceNotificationMessage notification = new DeviceNotificationMessage(RECEIVED, 42, "device_sos", POSITION, 10.25, 59.5);
        JsonObject json = notification.toJson(PARSER);
        assertEquals(new JsonObject().put("messageType", "device_sos").put("receivedTimestamp", RECEIVED).put("deviceId", 42L)
                .put("positionTimestamp", POSITION).put("longitude", 10.25).put("latitude", 59.5), json);
        assertEquals("device_sos", new DeviceNotificationMessage(json).getType());
    }

    @Test
    void attributesAndAlarmExtrasOverwriteTheFixedFields() {
        // The extra object's deviceId 43 replaces the constructor's 42, since extras go in last.
        JsonObject attributes = new DeviceAttributesMessage(RECEIVED, 42, new JsonObject().put("name", "unit 7").put("deviceId", 43L)).toJson(PARSER);
        assertEquals(new JsonObject().put("messageType", "device_attributes").put("receivedTimestamp", RECEIVED).put("deviceId", 43L).put("name", "unit 7"), attributes);

        // The map's entries are added beside daemon and hostname; the expected JSON holds no field
        // for the 95 passed before the map.
        JsonObject alarm = new AlarmMessage(RECEIVED, "daemon_memory_heap", "host1", "dataserver", 95, Map.of("value", 96L, "limit", 90L)).toJson(PARSER);
        assertEquals(new JsonObject().put("messageType", "daemon_memory_heap").put("receivedTimestamp", RECEIVED).put("daemon", "dataserver")
                .put("hostname", "host1").put("value", 96L).put("limit", 90L), alarm);
    }

    @Test
    void eventMessagesCarryTheEventIdAndReadBack() {
        JsonArray passings = new JsonArray().add(new JsonObject().put("control", 31).put("time", POSITION));
        // The ids and the passings array appear under their own keys, with messageType
        // model_control_point_results.
        JsonObject json = new ControlPassingMessage(RECEIVED, "ev1", "race1", "route1", "obj1", "comp1", passings).toJson(PARSER);
        assertEquals(new JsonObject().put("messageType", "model_control_point_results").put("receivedTimestamp", RECEIVED).put("eventId", "ev1")
                .put("raceId", "race1").put("routeId", "route1").put("raceObjectId", "obj1").put("competitorId", "comp1").put("controlPassings", passings), json);
        assertEquals(json, new ControlPassingMessage(json).toJson(PARSER));
    }
}
