package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The answer to GetControlsByCourseArea: the event id and course area id of the request, then an
 * int count and that many control point ids.
 */
public class PutControlsByCourseArea extends PutBase<List<UUID>> {
	private final UUID eventId;
	private final int courseAreaId;
	public PutControlsByCourseArea(int refNum, UUID eventId, int courseAreaId, List<UUID> controlPointIds) {
		super(refNum, controlPointIds);
		this.eventId = eventId;
		this.courseAreaId = courseAreaId;
	}
	public PutControlsByCourseArea(RecordInfo header, ByteBuffer buffer) {
		this(header.getId() & 0xfffff, new UUID(buffer.getLong(), buffer.getLong()), buffer.getInt(), readIds(buffer));
	}
	private static List<UUID> readIds(ByteBuffer buffer) {
		int count = buffer.getInt();
		List<UUID> ids = new ArrayList<>(count);
		while (count-- > 0) {
			ids.add(new UUID(buffer.getLong(), buffer.getLong()));
		}
		return ids;
	}
	public UUID getEventId() {
		return eventId;
	}
	public int getCourseAreaId() {
		return courseAreaId;
	}
	public List<UUID> getControlPointIds() {
		return getData();
	}
	@Override
	protected int thisId() {
		return 552599552;
	}
	@Override
	protected int thisSize() {
		return 16 + 4 + 4 + 16 * getData().size();
	}
	@Override
	protected void thisToBuffer(ByteBuffer buffer) {
		buffer.putLong(eventId.getMostSignificantBits());
		buffer.putLong(eventId.getLeastSignificantBits());
		buffer.putInt(courseAreaId);
		buffer.putInt(getData().size());
		for (UUID id : getData()) {
			buffer.putLong(id.getMostSignificantBits());
			buffer.putLong(id.getLeastSignificantBits());
		}
	}
}
