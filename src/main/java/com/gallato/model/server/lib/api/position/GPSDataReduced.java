/*
 * Copies a position's base fields and its data id. The reduced counter stays 0, and the event id,
 * MCC, LAC and JSON extras are not carried over.
 */
package com.gallato.model.server.lib.api.position;

public class GPSDataReduced extends GPSDataPosition {
	public GPSDataReduced(GPSDataPosition data) {
		super(data.trackingDeviceId, data.receivedTime, data.sampleTime, data.lon, data.lat, data.height, data.speed,
				data.dir, data.satellites, data.voltage, data.signal, data.mnc, data.cellId, data.raceId,
				data.trackedObjectType, data.trackedObjectId, data.controlPointOrder);
		setDataId(data.getDataId());
	}
}
