/*
 * Declares a sender of incident messages to host:port targets, each optionally paired with an
 * IIncidentForwarder. The sender can be stopped and its messages switched off and on. Messages go
 * out as an IIncidentMessage, whose getType names the event-bus address and whose toJson builds
 * the body, or as a type with a JSON body. Typed helpers cover device readings and race events,
 * each taking the receive time and the ids involved.
 */
package com.gallato.util.server.lib.incidents;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

public interface IIncidentMessageSender {

    void add(String host, int port);

    void add(String host, int port, IIncidentForwarder incidentForwarder);

    void stop();

    void enableMessages();

    void disableMessages();

    void broadcast(IIncidentMessage message);

    void broadcast(String messageType, JsonObject body);

    void broadcastAttributes(long receivedTimestamp, long deviceId, JsonObject attributes);

    void broadcastPosition(long receivedTimestamp, long deviceId, long positionTimestamp, double latitude, double longitude, double height, int satellites, int battery, float signal, boolean usbConnected, int cellId, int mcc, int mnc, int lac);

    void broadcastDeviceInfo(long receivedTimestamp, long deviceId, int battery, float signal, boolean usbConnected, float temperature, boolean charging);

    void broadcastBattery(long receivedTimestamp, long deviceId, int battery);

    void broadcastDeviceCharging(long receivedTimestamp, long deviceId, boolean isCharging);

    void broadcastDeviceConnected(long receivedTimestamp, long deviceId, boolean isConnected);

    void broadcastDevicePing(long receivedTimestamp, long deviceId);

    /**
     * Takes longitude before latitude, the reverse of broadcastPosition's order.
     */
    void broadcastDeviceNotification(long receivedTimestamp, long deviceId, String messageType, long positionTimestamp, double longitude, double latitude);

    void broadcastPowerOff(long receivedTimestamp, long deviceId);

    void broadcastSensorData(long receivedTimestamp, long deviceId, long sampleTime);

    void broadcastProfile(long receivedTimestamp, long deviceId, String id, String description);

    /**
     * Identifies its subject by String ids rather than a long device id.
     */
    void broadcastControlPassings(long receivedTime, String eventId, String raceId, String routeId, String raceObjectId, String competitorId, JsonArray controlPassings);

    void broadcastRecalculationDone(long receivedTime, String eventId, String raceId);
}
