/*
 * Holds one tracking-device fix: receive and sample times, coordinates, motion values, cell
 * network details, race and tracked-object ids, an optional JSON object with extra fields, and
 * projection results set afterwards. Each constructor fills its own subset of fields, and fields
 * it omits stay at Java defaults. Every constructor sets the event id to eventUnknown. Equality
 * and hashing rest only on tracking device id and sample time. Most subclasses copy a source
 * through the 17-argument constructor, which zeroes MCC and LAC and leaves the JSON object null.
 */
package com.gallato.model.server.lib.api.position;

import com.gallato.model.server.lib.api.GPSDataInterface;
import com.gallato.model.server.lib.api.HashCodeUtil;
import com.gallato.util.lib.api.TimeUtils;
import com.vividsolutions.jts.geom.Coordinate;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.UUID;

public class GPSDataPosition implements IPosition, GPSDataInterface, Cloneable {

	protected long trackingDeviceId;
	/**
	 * Only setDataId writes this field; no constructor, clone or Interpolate copies it, so it
	 * reads 0 until set.
	 */
	private long dataId;
	protected UUID eventId;
	protected long receivedTime;
	protected long sampleTime;
	protected double lon;
	protected double lat;
	protected double height;
	protected double speed;
	protected double dir;
	protected int satellites;
	protected int voltage;
	protected float signal;
	protected int mcc;
	protected int mnc;
	protected int lac;
	protected int cellId;
	protected long sequence;
	/**
	 * Zero means not reduced; getIsReduced reports true for any positive value, so 1 and 5 read
	 * the same there.
	 */
	protected int reduced;
	protected UUID raceId;
	protected UUID trackedObjectId;
	protected String trackedObjectType;
	protected Byte controlPointOrder;

	/**
	 * Cached hash, where 0 means not yet computed; a result that happens to be 0 is simply
	 * recomputed on every call.
	 */
	int hashCode;
	private Coordinate projectedCoordinate;
	private List<Coordinate> modelCoordinates;
	private JsonObject data;
	private Integer courseAreaId;
	
	/**
	 * Copies only device id, the two times, longitude and latitude; height, speed, direction, ids
	 * and network fields stay at their defaults.
	 */
	public GPSDataPosition(IPosition position) {
		this.trackingDeviceId = position.getTrackingDeviceId();
		this.eventId = eventUnknown;
		this.receivedTime = position.getReceivedTime();
		this.sampleTime = position.getSampleTime();
		this.lon = position.getLongitude();
		this.lat = position.getLatitude();
	
	}

	public GPSDataPosition(long trackingDeviceId, long receivedTime, long sampleTime, double lon, double lat) {
		this.trackingDeviceId = trackingDeviceId;
		this.eventId = eventUnknown;
		this.receivedTime = receivedTime;
		this.sampleTime = sampleTime;
		this.lon = lon;
		this.lat = lat;
	}

	public GPSDataPosition(long trackingDeviceId, long receivedTime, long sampleTime, double lon, double lat, double heading) {
		this.trackingDeviceId = trackingDeviceId;
		this.eventId = eventUnknown;
		this.receivedTime = receivedTime;
		this.sampleTime = sampleTime;
		this.lon = lon;
		this.lat = lat;
		this.dir = heading;
	}

	public GPSDataPosition(long trackingDeviceId, long receivedTime, long sampleTime, double lon, double lat,
			double height, double direction, double speed) {
		this.trackingDeviceId = trackingDeviceId;
		this.eventId = eventUnknown;
		this.receivedTime = receivedTime;
		this.sampleTime = sampleTime;
		this.lon = lon;
		this.lat = lat;
		this.speed = speed;
		this.height = height;
		this.dir = direction;
	}

	/**
	 * Height, speed and direction arrive as float and are widened to double. Non-null id strings
	 * go through UUID.fromString, which throws IllegalArgumentException on a malformed value.
	 * Satellites, voltage, signal and the cell fields stay 0.
	 */
	public GPSDataPosition(long trackingDeviceId, long receivedTime, long sampleTime, double lon, double lat,
			float height, float speed, float direction, int reduced, long sequence, Byte controlPointOrder,
			String trackedObjectId, String trackedObjectType, String raceId, JsonObject data) {
		this.trackingDeviceId = trackingDeviceId;
		this.eventId = eventUnknown;
		this.receivedTime = receivedTime;
		this.sampleTime = sampleTime;
		this.lon = lon;
		this.lat = lat;
		this.speed = speed;
		this.height = height;
		this.dir = direction;
		this.reduced = reduced;
		this.sequence = sequence;
		this.controlPointOrder = controlPointOrder;
		this.trackedObjectId = (trackedObjectId != null ? UUID.fromString(trackedObjectId) : null);
		this.trackedObjectType = trackedObjectType;
		this.raceId = (raceId != null ? UUID.fromString(raceId) : null);

		this.data = data;
	}

	/**
	 * Delegates to the full constructor with MCC and LAC set to 0 and no JSON data.
	 */
	public GPSDataPosition(long trackingDeviceId, long receivedTime, long sampleTime, double lon, double lat,
			double height, double speed, double dir, int satellites, int voltage, float signal, int mnc, int cellId,
			UUID raceId, String trackedObjectType, UUID trackedObjectId, Byte controlPointOrder) {
		this(trackingDeviceId, receivedTime, sampleTime, lon, lat, height, speed, dir, satellites, voltage, signal, 0,
				mnc, 0, cellId, raceId, trackedObjectType, trackedObjectId, controlPointOrder, null);
	}

	/**
	 * Sets reduced to 0; sequence and data id are left at their defaults.
	 */
	public GPSDataPosition(long trackingDeviceId, long receivedTime, long sampleTime, double lon, double lat,
			double height, double speed, double dir, int satellites, int voltage, float signal, int mcc, int mnc,
			int lac, int cellId, UUID raceId, String trackedObjectType, UUID trackedObjectId, Byte controlPointOrder,
			JsonObject data) {
		this.trackingDeviceId = trackingDeviceId;
		this.eventId = eventUnknown;
		this.receivedTime = receivedTime;
		this.sampleTime = sampleTime;
		this.lon = lon;
		this.lat = lat;
		this.height = height;
		this.speed = speed;
		this.dir = dir;
		this.satellites = satellites;
		this.voltage = voltage;
		this.signal = signal;
		this.mcc = mcc;
		this.mnc = mnc;
		this.lac = lac;
		this.cellId = cellId;
		this.reduced = 0;
		this.raceId = raceId;
		this.controlPointOrder = controlPointOrder;
		this.trackedObjectId = trackedObjectId;
		this.trackedObjectType = trackedObjectType;

		this.data = data;
	}

	@Override
	public void setSampleTime(long sampleTime) {
		this.sampleTime = sampleTime;
	}

	@Override
	public void setSequence(Long sequence) {
		this.sequence = sequence;
	}

	@Override
	public long getSequence() {
		return this.sequence;
	}

	@Override
	public String toString() {
		return "GPS-id " + trackingDeviceId + " received " + TimeUtils.formatDate(getReceivedTime()) + " pos-time "
				+ TimeUtils.formatDate(getSampleTime()) + " lon " + getLongitude() + " lat " + getLatitude() + " height "
				+ getHeight() + " speed " + getSpeed() + " dir " + getDirection();
	}

	@Override
	public GPSDataPosition clone() {
		// The JSON object reference is shared with the copy, not duplicated. Data id, sequence,
		// reduced, projected and model coordinates, and course area id are not copied, and the
		// event id is carried across in a separate step.
		GPSDataPosition copy = new GPSDataPosition(trackingDeviceId, receivedTime, sampleTime, lon, lat, height, speed,
				dir, satellites, voltage, signal, mcc, mnc, lac, cellId, raceId, trackedObjectType, trackedObjectId,
				controlPointOrder, data);
		copy.setEventId(eventId);
		return copy;
	}

	@Override
	public UUID getEventId() {
		return eventId;
	}

	@Override
	public void setEventId(UUID eid) {
		this.eventId = eid;
	}

	@Override
	public long getTrackingDeviceId() {
		return trackingDeviceId;
	}

	@Override
	public long getReceivedTime() {
		return receivedTime;
	}

	@Override
	public long getSampleTime() {
		return sampleTime;
	}

	@Override
	public double getLongitude() {
		return lon;
	}

	@Override
	public double getLatitude() {
		return lat;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public double getSpeed() {
		return speed;
	}

	@Override
	public double getDirection() {
		return dir;
	}

	@Override
	public int getSatellites() {
		return satellites;
	}

	/**
	 * Stored as an int, so the (int) casts in the subclass copy constructors drop any fraction;
	 * for example, 12.7 is stored as 12.
	 */
	@Override
	public float getVoltage() {
		return voltage;
	}

	@Override
	public float getSignalStrength() {
		return signal;
	}

	@Override
	public int getMCC() {
		return mcc;
	}

	@Override
	public int getMNC() {
		return mnc;
	}

	@Override
	public int getLAC() {
		return lac;
	}

	@Override
	public long getDataId() {
		return dataId;
	}
	
	@Override
	public Double getTrueHeading() {
		// Vert.x getDouble returns null when the key is absent, so a missing value and a missing
		// JSON object look the same to callers.
		if (data != null) return data.getDouble("true_heading");
		else return null;
	}

	@Override
	public Byte getRTKStatus() {
		if (data != null) {
			Integer rtkStatus = data.getInteger("rtk_status");
			// byteValue keeps only the low eight bits, so a stored 300 comes back as 44.
			return rtkStatus != null ? rtkStatus.byteValue() : null;
		}
		else return null;
	}

	@Override
	public Integer getHACC() {
		if (data != null) return data.getInteger("hacc");
		else return null;
	}
	
	@Override
	public JsonObject getData() {
		return data;
	}

	@Override
	public void setDataId(long dataId) {
		this.dataId = dataId;
	}

	@Override
	public boolean getIsReduced() {
		return (this.reduced > 0);
	}

	@Override
	public int getReduced() {
		return this.reduced;
	}

	@Override
	public void setReduced(int reduced) {
		this.reduced = reduced;
	}

	@Override
	public UUID getRaceId() {
		return this.raceId;
	}

	@Override
	public void setRaceId(UUID raceId) {
		this.raceId = raceId;
	}

	@Override
	public String getTrackedObjectType() {
		return this.trackedObjectType;
	}

	@Override
	public void setTrackedObjectType(String value) {
		this.trackedObjectType = value;
	}

	@Override
	public UUID getTrackedObjectId() {
		return this.trackedObjectId;
	}

	@Override
	public void setTrackedObjectId(UUID value) {
		this.trackedObjectId = value;
	}

	@Override
	public Byte getControlPointOrder() {
		return this.controlPointOrder;
	}

	public void setControlPointOrder(Byte value) {
		this.controlPointOrder = value;
	}

	/*
	 * Returns a position linearly interpolated between 'from' and 'to' by
	 * progressFactor.
	 */
	public static GPSDataPosition Interpolate(double progressFactor, IPosition from,
			IPosition to) {
		// Each interpolated value is fromFactor*from + toFactor*to. At progress 0.25 with
		// longitudes 10 and 14, this gives 0.75*10 + 0.25*14 = 11. The factor is not clamped, so
		// values outside 0..1 extrapolate. Times are truncated by the long cast.
		double fromFactor = 1.0 - progressFactor;
		double toFactor = progressFactor;

		// Direction is blended as a plain number, so 350 and 10 at progress 0.5 give 180.
		// Satellites, voltage, signal, cell fields, ids, control point order and the JSON object
		// are taken from 'from' alone.
		GPSDataPosition res = new GPSDataPosition(from.getTrackingDeviceId(),
				(long) (fromFactor * from.getReceivedTime() + toFactor * to.getReceivedTime()),
				(long) (fromFactor * from.getSampleTime() + toFactor * to.getSampleTime()),
				fromFactor * from.getLongitude() + toFactor * to.getLongitude(),
				fromFactor * from.getLatitude() + toFactor * to.getLatitude(),
				fromFactor * from.getHeight() + toFactor * to.getHeight(),
				fromFactor * from.getSpeed() + toFactor * to.getSpeed(),
				fromFactor * from.getDirection() + toFactor * to.getDirection(), from.getSatellites(),
				(int) from.getVoltage(), from.getSignalStrength(), from.getMCC(), from.getMNC(),
				from.getLAC(), from.getCellId(), from.getRaceId(), from.getTrackedObjectType(), from.getTrackedObjectId(),
				from.getControlPointOrder(), from.getData());
		// The event id comes from 'from'; data id and sequence stay at their defaults.
		res.eventId = from.getEventId();
		return res;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, which keeps equal objects' hashes
		// equal.
		if (hashCode == 0) {
			int result = 139;
			result = HashCodeUtil.hash(result, trackingDeviceId);
			result = HashCodeUtil.hash(result, sampleTime);
			hashCode = result;
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object otherObj) {
		if (this == otherObj) {
			return true;
		}
		// The instanceof test lets a subclass instance equal a base instance that has the same
		// device id and sample time.
		if (!(otherObj instanceof GPSDataPosition)) {
			return false;
		}
		GPSDataPosition other = (GPSDataPosition) otherObj;
		return (trackingDeviceId == other.trackingDeviceId && sampleTime == other.sampleTime);
	}

	@Override
	public int getCellId() {
		return cellId;
	}

	// Returns the coordinate in projected CS (if projection operation exists)
	@Override
	public Coordinate getProjectedCoordinate() {
		return projectedCoordinate;
	}

	@Override
	public List<Coordinate> getModelCoordinates() {
		return modelCoordinates;
	}

	@Override
	public void setLongitude(double lon) {
		this.lon = lon;
	}

	@Override
	public void setLatitude(double latitude) {
		this.lat = latitude;
	}

	@Override
	public void setHeight(double height) {
		this.height = height;
	}

	/*
	 * Projected coordinates, if the model/projection are performed
	 */
	@Override
	public void setProjectedCoordinate(Coordinate projectedCoordinate) {
		this.projectedCoordinate = projectedCoordinate;
	}

	/**
	 * Stores the list reference as given; later changes the caller makes to that list show through
	 * getModelCoordinates.
	 */
	@Override
	public void setModelCoodinates(List<Coordinate> coordinates) {
		this.modelCoordinates = coordinates;
	}

	@Override
	public Integer getCourseAreaId() {
		return courseAreaId;
	}

	public void setCourseAreaId(Integer courseAreaId) {
		this.courseAreaId = courseAreaId;
	}
	
	/**
	 * Writes the same field as setSampleTime, so it also changes the equality key.
	 */
	public void setPositionTimeStamp(long timeStamp) {
		this.sampleTime = timeStamp;
	}
	
	public void setTrackingDeviceId(long gpsID) {
		this.trackingDeviceId = gpsID;
	}

	@Override
	public void setSpeed(double speed) {
		this.speed = speed;
	}

}
