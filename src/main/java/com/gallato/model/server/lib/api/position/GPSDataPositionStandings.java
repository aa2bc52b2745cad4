/*
 * Copies a snapped position's base fields and keeps a reference to that same snapped object.
 * Distance-from-start reads and writes go through this reference, so they change the snapped
 * position as well. Leader distance and leader time start at 0.0 and are only changed through
 * their setters.
 */
package com.gallato.model.server.lib.api.position;

public class GPSDataPositionStandings extends GPSDataPosition {

	GPSDataPositionSnapped data;
	protected double distanceToLeader;
	protected double leaderCoveredDistanceIn;

	public GPSDataPositionStandings(GPSDataPositionSnapped data) {
		super(data.trackingDeviceId, data.receivedTime, data.sampleTime, data.lon, data.lat, data.height, data.speed,
				data.dir, data.satellites, data.voltage, data.signal, data.mnc, data.cellId, data.raceId,
				data.trackedObjectType, data.trackedObjectId, data.controlPointOrder);
		// Holding the reference means this object and the snapped one share their distance from
		// start.
		this.data = data;
		distanceToLeader = 0.0;
		leaderCoveredDistanceIn = 0.0;
	}

	/**
	 * @return the distanceToLeader
	 */
	public double getDistanceToLeader() {
		return distanceToLeader;
	}

	/**
	 * 
	 * @return the time the leader would cover the distance to <code>this</code>
	 *         ; this is an estimation
	 */
	public double getLeaderCoveredDistanceIn() {
		return leaderCoveredDistanceIn;
	}

	public void setDistanceToLeader(double distance) {
		this.distanceToLeader = distance;
	}

	public double getDistanceFromStart() {
		if (data == null) {
			// Double.MIN_VALUE is the smallest positive double, about 4.9e-324, not a negative
			// number, so a caller detecting a missing snapped position must test for that exact
			// value.
			return Double.MIN_VALUE;
		}
		return data.distanceFromStart;
	}

	public void setDistanceFromStart(double distance) {
		// With no snapped position, the call is ignored and nothing is stored.
		if (data != null) {
			data.distanceFromStart = distance;
		}
	}

	public void setLeaderCoveredDistanceIn(double timeInSeconds) {
		this.leaderCoveredDistanceIn = timeInSeconds;
	}


}
