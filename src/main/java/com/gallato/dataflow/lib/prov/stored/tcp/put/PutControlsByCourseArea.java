/*
 * Answer record with a request's event id and course area id, followed by a list of control point
 * ids. The reading constructor and readIds consume fields in exactly the order thisToBuffer writes
 * them: the UUID, the area int, the count int, then the ids. thisSize must stay in step with that
 * layout.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.data.lib.api.protocol.RecordInfo;

import com.gallato.util.lib.api.serialize.SerializationHelper;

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
		// Arguments are evaluated left to right, which reads the event id, the area id, then the
		// counted ids in wire order.
		this(header.getId() & 0xfffff, SerializationHelper.getUUID(buffer), buffer.getInt(), readIds(buffer));
	}
	/**
	 * A count of 0 yields an empty list. A negative count makes the ArrayList constructor throw
	 * IllegalArgumentException.
	 */
	private static List<UUID> readIds(ByteBuffer buffer) {
		int count = buffer.getInt();
		List<UUID> ids = new ArrayList<>(count);
		while (count-- > 0) {
			ids.add(SerializationHelper.getUUID(buffer));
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
		// For 3 ids: 16 for the event id + 4 for the area + 4 for the count + 16*3 = 72 bytes.
		return 16 + 4 + 4 + 16 * getData().size();
	}
	@Override
	protected void thisToBuffer(ByteBuffer buffer) {
		SerializationHelper.putUUID(buffer, eventId);
		buffer.putInt(courseAreaId);
		// The count is written ahead of the ids so that readIds knows how many UUIDs follow.
		buffer.putInt(getData().size());
		for (UUID id : getData()) {
			SerializationHelper.putUUID(buffer, id);
		}
	}
}
