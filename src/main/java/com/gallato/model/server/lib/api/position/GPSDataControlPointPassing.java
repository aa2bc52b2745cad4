/*
 * Wraps a copied position together with a control passing set obtained from the model-server
 * factory, and reports the state of the last passing in that set. Unlike most sibling copy
 * constructors, this one also carries the source's event id across. Each instance, including each
 * clone, asks the factory for its own set.
 */
package com.gallato.model.server.lib.api.position;

import com.gallato.model.server.lib.api.IModelServerFactory;
import com.gallato.model.server.lib.api.ModelServerLocator;
import com.gallato.model.server.lib.api.controlpassing.ControlPassingState;
import com.gallato.model.server.lib.api.controlpassing.IControlPassing;
import com.gallato.model.server.lib.api.controlpassing.IControlPassings;

/**
 * Position carrying control point passing results.
 */

public class GPSDataControlPointPassing extends GPSDataPosition{

	/**
	 * Resolved once, when the class is initialised, so the locator must already be able to supply
	 * a factory before this class is first touched.
	 */
	private static final IModelServerFactory MODEL_SERVER_FACTORY = ModelServerLocator.getModelServerFactory();
	private final IControlPassings routeControlPointResultSet;
	
	public GPSDataControlPointPassing(GPSDataPosition data) {
		super(data.trackingDeviceId, data.receivedTime, data.sampleTime, data.lon, data.lat, data.height, data.speed,
				data.dir, data.satellites, data.voltage, data.signal, data.mnc, data.cellId, data.raceId,
				data.trackedObjectType, data.trackedObjectId, data.controlPointOrder);
		setEventId(data.getEventId());
		routeControlPointResultSet = MODEL_SERVER_FACTORY.createControlPassings();
	}
	
	/**
	 * Returns whatever the set's last() gives; toString also goes through this path, so both
	 * depend on how that set behaves when it holds no entries.
	 */
	public IControlPassing getLatestControlPointResult() {
		return this.routeControlPointResultSet.last();
	}
	
	public ControlPassingState getLatestControlPointResultState() {
		return getLatestControlPointResult().getControlPassingState();
	}

 	/**
 	 * Builds the copy through the copy constructor, so the clone gets a fresh set from the factory
 	 * instead of this instance's passing entries.
 	 */
 	@Override
 	public GPSDataControlPointPassing clone() {
 		return new GPSDataControlPointPassing(this);
 	}
 	
 	@Override
 	public String toString() {
 		return getLatestControlPointResultState() + " " + super.toString();
 	}
}
