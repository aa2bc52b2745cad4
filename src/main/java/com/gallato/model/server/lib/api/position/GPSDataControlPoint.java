/*
 * Extends a copied position with two indexed slots each of latitude, longitude and height, which
 * start as NaN so an unset slot can be told apart from a real coordinate. The copy goes through
 * the 17-argument superclass constructor, so the source's MCC, LAC, event id, data id and JSON
 * extras are not carried over.
 */
package com.gallato.model.server.lib.api.position;

public class GPSDataControlPoint extends GPSDataPosition {

	double[] latitudes = new double[2];
	double[] longitudes = new double[2];
	double[] heights = new double[2];

	public GPSDataControlPoint(IPosition data) {
		super(data.getTrackingDeviceId(), data.getReceivedTime(), data.getSampleTime(), data.getLongitude(),
				data.getLatitude(), data.getHeight(), data.getSpeed(), data.getDirection(), data.getSatellites(),
				(int) data.getVoltage(), data.getSignalStrength(), data.getMNC(), data.getCellId(), data.getRaceId(),
				data.getTrackedObjectType(), data.getTrackedObjectId(), data.getControlPointOrder());
		// The loop bound is taken from longitudes but fills all three arrays; this relies on all
		// three having the same length of two.
		for (int i = 0; i < longitudes.length; i++) {
			latitudes[i] = Double.NaN;
			longitudes[i] = Double.NaN;
			heights[i] = Double.NaN;
		}
	}

	/**
	 * The index is used directly, so any value outside 0..1 throws ArrayIndexOutOfBoundsException.
	 */
	public void setLongitude(int index, double newLongitude) {
		this.longitudes[index] = newLongitude;
	}

	public void setLatitude(int index, double newLatitude) {
		this.latitudes[index] = newLatitude;
	}

	public void setHeight(int index, double newHeight) {
		this.heights[index] = newHeight;
	}

	/**
	 * Boxes the stored double, so an unset slot comes back as NaN, never null.
	 */
	public Double getLongitude(int i) {
		return longitudes[i];
	}

	public Double getLatitude(int i) {
		return latitudes[i];
	}

	public Double getHeight(int i) {
		return heights[i];
	}
}
