/*
 * Adds a three-stage coverage state, a part id and created and modified dates to a copied
 * position. A new instance starts in BEGUN, and both dates are taken from the source's sample
 * time. Because the copy goes through the 17-argument superclass constructor, the source's event
 * id, data id, MCC, LAC and JSON extras are not carried over.
 */
package com.gallato.model.server.lib.api.position;

import java.util.Date;
import java.util.UUID;

public class GPSDataPositionLoypeCoverage extends GPSDataPosition {
	public enum LoypeState {
		BEGUN, WORKING, COMPLETE
	}

	/**
	 * Package-visible and not guarded: setLoypeState accepts any value in any order, including
	 * null, so the code enforces no BEGUN, WORKING, COMPLETE sequence.
	 */
	LoypeState loypeState = LoypeState.BEGUN;
	private UUID partId;
	private Date createdTimeStamp;
	private Date modifiedTimeStamp;

	public GPSDataPositionLoypeCoverage(GPSDataPosition data) {
		super(data.trackingDeviceId, data.receivedTime, data.sampleTime, data.lon, data.lat, data.height, data.speed,
				data.dir, data.satellites, data.voltage, data.signal, data.mnc, data.cellId, data.raceId,
				data.trackedObjectType, data.trackedObjectId, data.controlPointOrder);
		// Every new instance gets the same fixed UUID built from two zero halves until setPartId
		// replaces it.
		setPartId(new UUID(0, 0));
		// Two separate Date objects are created, so mutating the created date leaves the modified
		// date unchanged.
		setCreatedTimeStamp(new Date(data.getSampleTime()));
		setModifiedTimeStamp(new Date(data.getSampleTime()));
	}

	public LoypeState getLoypeState() {
		return loypeState;
	}

	public void setLoypeState(LoypeState state) {
		loypeState = state;
	}


	/**
	 * @return the partId
	 */
	public UUID getPartId() {
		return partId;
	}

	/**
	 * @param partId
	 *            the partId to set
	 */
	public void setPartId(UUID partId) {
		this.partId = partId;
	}

	/**
	 * @return the createdTimeStamp
	 */
	public Date getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	/**
	 * @param createdTimeStamp
	 *            the createdTimeStamp to set
	 */
	public void setCreatedTimeStamp(Date createdTimeStamp) {
		this.createdTimeStamp = createdTimeStamp;
	}

	/**
	 * @return the modifiedTimeStamp
	 */
	public Date getModifiedTimeStamp() {
		return modifiedTimeStamp;
	}

	/**
	 * @param modifiedTimeStamp
	 *            the modifiedTimeStamp to set
	 */
	public void setModifiedTimeStamp(Date modifiedTimeStamp) {
		this.modifiedTimeStamp = modifiedTimeStamp;
	}

}
