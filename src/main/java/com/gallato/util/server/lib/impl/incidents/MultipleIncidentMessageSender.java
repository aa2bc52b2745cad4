/*
 * Fans incident messages out to one IncidentMessageSender per added host and port. Each typed
 * broadcast method builds a message object and hands it to every sender. Device messages take the
 * filtered path, carrying the device id and a timestamp so that each sender's forwarder may drop
 * them: the position time for positions and notifications, the sample time for sensor data, and
 * the received time for the others. Control passings and raw JSON bodies go unfiltered.
 * Recalculation-done messages are sent at once through broadcastSync, so they can arrive ahead of
 * messages still waiting in a sender's queue.
 */
package com.gallato.util.server.lib.impl.incidents;

import com.gallato.util.server.lib.impl.incidents.message.device.DeviceAttributesMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.DeviceBatteryMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.DeviceChargingMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.DeviceConnectedMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.DeviceInfoMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.DeviceNotificationMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.DevicePingMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.DeviceProfileMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.PositionMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.PowerOffMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.SensorDataMessage;
import com.gallato.util.server.lib.impl.incidents.message.event.ControlPassingMessage;
import com.gallato.util.server.lib.impl.incidents.message.event.RecalculationDoneMessage;
import com.gallato.util.server.lib.incidents.IIncidentForwarder;
import com.gallato.util.server.lib.incidents.IIncidentMessage;
import com.gallato.util.server.lib.incidents.IIncidentMessageSender;
import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class MultipleIncidentMessageSender implements IIncidentMessageSender {
	
	/**
	 * Senders are only ever appended, never removed, and the list is unsynchronized, so add and
	 * the broadcasts share it without guarding.
	 */
	List<IncidentMessageSender> senders = new ArrayList<>();

	@Override
	public void add(String host, int port) {
		// Without a forwarder, the new sender queues every device message it is given.
		add(host, port, null);
	}

	@Override
	public void add(String host, int port, IIncidentForwarder incidentForwarder) {
		IncidentMessageSender sender = new IncidentMessageSender();
		senders.add(sender);
		// start() launches the sender's thread, which opens its event-bus client; messages queued
		// before that are held until the thread begins draining.
		sender.start(host, port, incidentForwarder);
	}

	@Override
	public void stop() {
		// stop() interrupts each sender's thread but leaves the senders in the list, so later
		// broadcasts still reach them.
		for(IncidentMessageSender incidentMessageSender : senders)
			incidentMessageSender.stop();
	}

	@Override
	public void enableMessages() {
		for(IncidentMessageSender incidentMessageSender : senders)
			incidentMessageSender.enableMessages();
	}

	@Override
	public void disableMessages() {
		for(IncidentMessageSender incidentMessageSender : senders)
			incidentMessageSender.disableMessages();			
	}

	@Override
	public void broadcast(IIncidentMessage message) {			
		for(IncidentMessageSender incidentMessageSender : senders)
			incidentMessageSender.broadcast(message);			
	}
	
	public void broadcast(IIncidentMessage message, long deviceId, long timestamp) {				
		for(IncidentMessageSender incidentMessageSender : senders)
			incidentMessageSender.broadcast(message, deviceId, timestamp);			
	}

	public void broadcastSync(IIncidentMessage message) {
		for(IncidentMessageSender incidentMessageSender : senders)
			incidentMessageSender.broadcastSync(message);			
	}
	
	@Override
    public void broadcast(final String messageType, final JsonObject body) {
		// The anonymous message ignores the parser and gives every sender the same JsonObject
		// instance.
		broadcast(new IIncidentMessage() {
	        @Override
	        public String getType() {
	            return messageType;
	        }

	        @Override
	        public JsonObject toJson(IDateTimeParser dateTimeParser) {
	            return body;
	        }
	    });
    }

    @Override
    public void broadcastAttributes(long receivedTimestamp, long deviceId, JsonObject attributes) {
    	broadcast(new DeviceAttributesMessage(receivedTimestamp, deviceId, attributes));
    }

    @Override
    public void broadcastPosition(long receivedTimestamp, long deviceId, long positionTimestamp, double latitude, double longitude, double height, int satellites, int battery, float signal, boolean usbConnected, int cellId, int mcc, int mnc, int lac) {
    	// The forwarder check uses positionTimestamp, not the receive time.
    	broadcast(new PositionMessage(receivedTimestamp, deviceId, positionTimestamp, latitude, longitude, height, satellites, battery, signal, usbConnected, cellId, mcc, mnc, lac), deviceId, positionTimestamp);
    }

    @Override
    public void broadcastDeviceInfo(long receivedTimestamp, long deviceId, int battery, float signal, boolean usbConnected, float temperature, boolean charging) {
    	// The received time is also the filter timestamp for device info, battery, charging,
    	// connection, ping, power-off and profile messages.
    	broadcast(new DeviceInfoMessage(receivedTimestamp, deviceId, battery, signal, usbConnected, temperature, charging), deviceId, receivedTimestamp);
    }

    @Override
    public void broadcastBattery(long receivedTimestamp, long deviceId, int battery) {
    	broadcast(new DeviceBatteryMessage(receivedTimestamp, deviceId, battery), deviceId, receivedTimestamp);
    }

    @Override
    public void broadcastDeviceCharging(long receivedTimestamp, long deviceId, boolean isCharging) {
    	broadcast(new DeviceChargingMessage(receivedTimestamp, deviceId, isCharging), deviceId, receivedTimestamp);
    }

    @Override
    public void broadcastDeviceConnected(long receivedTimestamp, long deviceId, boolean isConnected) {
    	broadcast(new DeviceConnectedMessage(receivedTimestamp, deviceId, isConnected), deviceId, receivedTimestamp);
    }

    @Override
    public void broadcastDevicePing(long receivedTimestamp, long deviceId) {
    	broadcast(new DevicePingMessage(receivedTimestamp, deviceId), deviceId, receivedTimestamp);
    }

    @Override
    public void broadcastDeviceNotification(long receivedTimestamp, long deviceId, String messageType, long positionTimestamp, double longitude, double latitude) {
    	// As with positions, the notification is filtered on its position time.
    	broadcast(new DeviceNotificationMessage(receivedTimestamp, deviceId, messageType, positionTimestamp, longitude, latitude), deviceId, positionTimestamp);
    }
    
    @Override
    public void broadcastPowerOff(long receivedTimestamp, long deviceId) {
    	broadcast(new PowerOffMessage(receivedTimestamp, deviceId), deviceId, receivedTimestamp);
    }
    
    @Override
    public void broadcastSensorData(long receivedTimestamp, long deviceId, long sampleTime) {
    	// Sensor data is filtered on its sample time.
    	broadcast(new SensorDataMessage(receivedTimestamp, deviceId, sampleTime), deviceId, sampleTime);
    }    

	@Override
	public void broadcastProfile(long receivedTimestamp, long deviceId, String id, String description) {
		broadcast(new DeviceProfileMessage(receivedTimestamp, deviceId, id, description), deviceId, receivedTimestamp);
	}
	
	@Override
	public void broadcastControlPassings(long receivedTime, String eventId, String raceId, String routeId, String raceObjectId, String competitorId, JsonArray controlPassings) {
		// No device id goes with this message, so it takes the unfiltered broadcast and skips
		// every forwarder.
		broadcast(new ControlPassingMessage(receivedTime, eventId, raceId, routeId, raceObjectId, competitorId, controlPassings));
	}	

	@Override
	public void broadcastRecalculationDone(long receivedTime, String eventId, String raceId) {
		// Sent on the caller's thread to each sender in turn, so the call returns only after every
		// send has been tried; failures are logged per sender.
		broadcastSync(new RecalculationDoneMessage(receivedTime, eventId, raceId));
	}
}
