/*
 * Copies a position's base fields and adds a boxed data id, which every new instance starts at 0
 * rather than taking the source's own data id. The source's event id, MCC, LAC and JSON extras are
 * not copied.
 */
package com.gallato.model.server.lib.api.position;

public class GPSDataLastPosition extends GPSDataPosition {

	private Long gpsDataId;

	public GPSDataLastPosition(IPosition data) {
		super(data.getTrackingDeviceId(), data.getReceivedTime(), data.getSampleTime(), data.getLongitude(),
				data.getLatitude(), data.getHeight(), data.getSpeed(), data.getDirection(), data.getSatellites(),
				(int) data.getVoltage(), data.getSignalStrength(), data.getMNC(), data.getCellId(), data.getRaceId(),
				data.getTrackedObjectType(), data.getTrackedObjectId(), data.getControlPointOrder());

		setGPSDataId(0L);
		
	}

	public Long getGPSDataId() {
		return this.gpsDataId;
	}

	public void setGPSDataId(Long gpsDataId) {
		this.gpsDataId = gpsDataId;
	}

}
