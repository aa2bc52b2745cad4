/*
 * Encodes the positions of one device after the msn that Ack writes. Each subclass supplies the
 * record id in getHeader and uses size() for the body length. Each position takes 24 bytes: time,
 * latitude, then longitude.
 */
package com.gallato.data.lib.api.device;

import com.gallato.data.lib.api.protocol.Ack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Positions of one device. Body: msn, device id, number of positions, then each position.
 */
public abstract class AbstractPositionMessage extends Ack {

	public record Position(long time, double latitude, double longitude) {
	}

	private final long deviceId;
	private final List<Position> positions;

	protected AbstractPositionMessage(long msn, long deviceId, List<Position> positions) {
		super(msn);
		this.deviceId = deviceId;
		this.positions = positions;
	}

	protected AbstractPositionMessage(ByteBuffer buffer) {
		super(buffer);
		deviceId = buffer.getLong();
		// The count on the wire decides how many 24-byte positions are read, so it has to agree
		// with the body size in the header.
		int count = buffer.getInt();
		positions = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			positions.add(new Position(buffer.getLong(), buffer.getDouble(), buffer.getDouble()));
		}
	}

	/**
	 * Size of the body.
	 */
	protected int size() {
		// The msn, device id and count take 8 + 8 + 4 bytes, so one position gives 20 + 24 = 44.
		return 8 + 8 + 4 + positions.size() * positionSize;
	}

	@Override
	public void toBuffer(ByteBuffer buffer) {
		super.toBuffer(buffer);
		buffer.putLong(deviceId);
		buffer.putInt(positions.size());
		for (Position position : positions) {
			buffer.putLong(position.time());
			buffer.putDouble(position.latitude());
			buffer.putDouble(position.longitude());
		}
	}

	public long getDeviceId() {
		return deviceId;
	}

	public int getItemsCount() {
		return positions.size();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + deviceId + " " + positions;
	}

	private static final int positionSize = 8 + 8 + 8;
}
