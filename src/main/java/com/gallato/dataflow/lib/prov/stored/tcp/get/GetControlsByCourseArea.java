package com.gallato.dataflow.lib.prov.stored.tcp.get;

import com.gallato.data.lib.api.protocol.RecordInfo;

import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Asks for the control ids of one course area of an event: the event id, then the int course
 * area id.
 */
public class GetControlsByCourseArea extends GetEvent {
	private final int courseAreaId;
	public GetControlsByCourseArea(int refNum, UUID eventId, int courseAreaId) {
		super(refNum, eventId);
		this.courseAreaId = courseAreaId;
	}
	public GetControlsByCourseArea(RecordInfo header, ByteBuffer buffer) {
		this(header.getId() & 0xfffff, SerializationHelper.getUUID(buffer), buffer.getInt());
	}
	public int getCourseAreaId() {
		return courseAreaId;
	}
	@Override
	int thisId() {
		return 551550976;
	}
	@Override
	int thisSize() {
		// 16 bytes of event id plus 4 bytes of course area id. This must match toBuffer.
		return 16 + 4;
	}
	@Override
	public void toBuffer(ByteBuffer buffer) {
		// The event id goes first, written by the parent, so decoding can read it before the int.
		super.toBuffer(buffer);
		buffer.putInt(courseAreaId);
	}
}
