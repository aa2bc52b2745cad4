package com.gallato.dataflow.lib.prov.stored.tcp.get;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.protocol.RecordInfo;

import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Asks for one event by its id; the reference number rides in the low 20 bits of the id, as in
 * GetBase.
 */
public class GetEvent implements IRecord {
	private final int refNum;
	private final UUID eventId;
	public GetEvent(int refNum, UUID eventId) {
		this.refNum = refNum;
		this.eventId = eventId;
	}
	public GetEvent(RecordInfo header, ByteBuffer buffer) {
		// The reference number is the low 20 bits of the header id. The record type sits above
		// them.
		this(header.getId() & 0xfffff, SerializationHelper.getUUID(buffer));
	}
	public UUID getEventId() {
		return eventId;
	}
	public int getRefNum() {
		return refNum;
	}
	/*package*/int thisId() {
		return 547356672;
	}
	/*package*/int thisSize() {
		return 16;
	}
	@Override
	public RecordInfo getHeader() {
		// refNum is not masked here. A value above 0xfffff would spill into the type bits.
		return new RecordInfo(thisId() | refNum, thisSize());
	}
	@Override
	public void toBuffer(ByteBuffer buffer) {
		// Subclasses call this first, so the event id always leads the payload.
		SerializationHelper.putUUID(buffer, eventId);
	}
}
