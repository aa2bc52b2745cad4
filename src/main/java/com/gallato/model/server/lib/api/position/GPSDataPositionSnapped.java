/*
 * Adds a distance from start, a data id, an opaque custom object and a segment-change flag to a
 * position that has been placed on a route. Constructors fill different field subsets. The
 * 8-argument form leaves the flag and data id null, and the 7-argument form leaves the data id
 * null. The static interpolate blends two snapped positions, including their distance from start.
 */
package com.gallato.model.server.lib.api.position;

import com.gallato.util.lib.api.TimeUtils;

import java.util.UUID;

public class GPSDataPositionSnapped extends GPSDataPosition implements IPositionSnapped {

	/**
	 * Opaque payload that this class only stores and returns; it starts null.
	 */
	Object customData;
	protected double distanceFromStart;
	/**
	 * Boxed flag; the constructor taking height, direction and speed never assigns it, so it stays
	 * null there.
	 */
	private Boolean segmentChanged;
	private Long gpsDataId;

	public GPSDataPositionSnapped(IPosition data) {
		super(data.getTrackingDeviceId(), data.getReceivedTime(), data.getSampleTime(), data.getLongitude(),
				data.getLatitude(), data.getHeight(), data.getSpeed(), data.getDirection(), data.getSatellites(),
				(int) data.getVoltage(), data.getSignalStrength(), data.getMNC(), data.getCellId(), data.getRaceId(),
				data.getTrackedObjectType(), data.getTrackedObjectId(), data.getControlPointOrder());

		customData = null;
		segmentChanged = false;
		// Copies the source's data id into the boxed field; the base class data id for this
		// instance stays 0.
		gpsDataId = data.getDataId();
	}

	/**
	 * Uses the five-value base constructor, so speed, direction, ids and sequence stay at their
	 * defaults, and gpsDataId stays null.
	 */
	public GPSDataPositionSnapped(long trackingDeviceId, long receivedTime, long sampleTime, double lon, double lat,
			double height, double distance) {
		super(trackingDeviceId, receivedTime, sampleTime, lon, lat);
		this.height = height;
		this.distanceFromStart = distance;
		customData = null;
		this.segmentChanged = false;
	}

	/**
	 * Takes height, then direction, then speed, whereas the 13-argument form takes speed before
	 * height, so argument order matters when switching constructors.
	 */
	public GPSDataPositionSnapped(long trackingDeviceId, long receivedTime, long sampleTime, double lon, double lat,
			double height, double dir, double speed) {
		super(trackingDeviceId, receivedTime, sampleTime, lon, lat);
		this.height = height;
		this.dir = dir;
		this.speed = speed;
		this.distanceFromStart = 0.0;
	}

	/**
	 * Non-null id strings go through UUID.fromString, which throws IllegalArgumentException on a
	 * malformed value. Direction is not accepted and stays 0.
	 */
	public GPSDataPositionSnapped(long trackingDeviceId, long receivedTime, long sampleTime, double lon, double lat,
			double speed, double height, double distance, long sequence, String trackedObjectId,
			String trackedObjectType, String raceId, long gpsDataId) {
		super(trackingDeviceId, receivedTime, sampleTime, lon, lat);
		this.height = height;
		this.distanceFromStart = distance;
		customData = null;
		this.speed = speed;
		this.segmentChanged = false;
		this.sequence = sequence;
		this.trackedObjectId = (trackedObjectId != null ? UUID.fromString(trackedObjectId) : null);
		this.trackedObjectType = trackedObjectType;
		this.raceId = (raceId != null ? UUID.fromString(raceId) : null);

		this.gpsDataId = gpsDataId;
	}

	@Override
	public String toString() {
		return "GPS-id " + trackingDeviceId + " received " + TimeUtils.formatDate(getReceivedTime()) + " pos-time "
				+ TimeUtils.formatDate(getSampleTime()) + " lon " + getLongitude() + " lat " + getLatitude() + " height "
				+ getHeight() + " speed " + getSpeed() + " dir " + getDirection() + " data id " + getGPSDataId();
	}

	/*
	 * Returns a position linearly interpolated between 'from' and 'to' by
	 * progressFactor.
	 */
	public static GPSDataPositionSnapped interpolate(double progressFactor, GPSDataPositionSnapped from,
			GPSDataPositionSnapped to) {
		// Distance is blended like the coordinates: from 100 to 200 at progress 0.3 gives 0.7*100
		// + 0.3*200 = 130. Built with the 7-argument constructor, so speed, direction, sequence,
		// race and tracked-object ids come out at their defaults rather than interpolated.
		double fromFactor = 1.0 - progressFactor;
		double toFactor = progressFactor;
		GPSDataPositionSnapped res = new GPSDataPositionSnapped(from.trackingDeviceId,
				(long) (fromFactor * from.receivedTime + toFactor * to.receivedTime),
				(long) (fromFactor * from.sampleTime + toFactor * to.sampleTime),
				fromFactor * from.lon + toFactor * to.lon, fromFactor * from.lat +
				toFactor * to.lat, fromFactor * from.height
				+ toFactor * to.height, fromFactor * from.distanceFromStart +
				toFactor * to.distanceFromStart);
		// Event id and data id are taken from 'from' alone.
		res.eventId = from.eventId;
		res.gpsDataId = from.gpsDataId;
		return res;
	}

	@Override
	public void setLatitude(double latitude) {
		this.lat = latitude;
	}

	@Override
	public void setLongitude(double longitude) {
		this.lon = longitude;
	}

	@Override
	public void setHeight(double height) {
		this.height = height;
	}

	@Override
	public double getDistanceFromStart() {
		return distanceFromStart;
	}

	@Override
	public void setDistanceFromStart(double distance) {
		distanceFromStart = distance;
	}

	public void setObject(Object customObject) {
		customData = customObject;
	}

	public Object getObject() {
		return customData;
	}

	@Override
	public Long getGPSDataId() {
		return gpsDataId;
	}

}
