package com.gallato.model.server.lib.api.controlpassing;

import com.gallato.model.server.lib.api.route.IRouteControlPoint;

import java.util.UUID;

/**
 * Passings are ordered through Comparable; the ordering itself is defined by each implementation.
 */
public interface IControlPassing extends Comparable<IControlPassing> {	
	UUID getId();
	/**
	 * Gets the passage time.
	 * 
	 * @return the passage time
	 */
	long getPassingTime();
	/**
	 * Sets the passage time.
	 * 
	 * @param passingTime the passing time to set
	 */
	void setPassingTime(long passingTime);
	
	double getLatitude();
	double getLongitude();
	UUID getControlPointId();
	ControlPassingState getControlPassingState();	
	void setControlPassingState(ControlPassingState state);
	long getPositionTimeStamp();
	void setPositionTimeStamp(long timeStamp);
	IRouteControlPoint getRouteControlPoint();
	UUID getRouteControlPointId();
	/**
	 * Get the sequence of the control point.
	 */
	long getControlPointSequence();
	/**
	 * Flag the caller sets once this passing has been delivered, so it is not delivered twice.
	 */
	boolean isSent();
	void setSent(boolean flag);
}
