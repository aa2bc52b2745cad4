/*
 * Request record for one race: the event id written by GetEvent, then the race id. Both are
 * 16-byte UUIDs, and the reference number comes from the header id's low 20 bits.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.get;

import com.gallato.data.lib.api.protocol.RecordInfo;

import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Asks for one race of an event: the event id, then the race id.
 */
public class GetRace extends GetEvent {
	private final UUID raceId;
	public GetRace(int refNum, UUID eventId, UUID raceId) {
		super(refNum, eventId);
		this.raceId = raceId;
	}
	public GetRace(RecordInfo header, ByteBuffer buffer) {
		// Java evaluates arguments left to right, so the event id is read before the race id,
		// matching toBuffer.
		this(header.getId() & 0xfffff, SerializationHelper.getUUID(buffer), SerializationHelper.getUUID(buffer));
	}
	public UUID getRaceId() {
		return raceId;
	}
	@Override
	int thisId() {
		return 548405248;
	}
	@Override
	int thisSize() {
		// 32 bytes is two 16-byte UUIDs. GetEvent's getHeader uses this as the body length.
		return 32;
	}
	@Override
	public void toBuffer(ByteBuffer buffer) {
		// The event id must come first, because the reading constructor reads it first.
		super.toBuffer(buffer);
		SerializationHelper.putUUID(buffer, raceId);
	}
}
