package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.model.server.lib.api.IEvent;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The answer to GetEvent: the event's id, or none when the provider has no such event.
 */
public class PutEvent extends PutBase<IEvent> {
	public PutEvent(int refNum, IEvent event) {
		super(refNum, event);
	}
	public PutEvent(RecordInfo header, ByteBuffer buffer) {
		super(header, readEvent(buffer));
	}
	/*package*/static IEvent readEvent(ByteBuffer buffer) {
		UUID id = readId(buffer);
		return id == null ? null : () -> id;
	}
	/*package*/static UUID readId(ByteBuffer buffer) {
		// A short flag tells whether the 16 bytes after it are an id; they are sent either way.
		boolean present = buffer.getShort() != 0;
		UUID id = new UUID(buffer.getLong(), buffer.getLong());
		return present ? id : null;
	}
	/*package*/static void writeId(ByteBuffer buffer, UUID id) {
		buffer.putShort((short)(id != null ? 1 : 0));
		buffer.putLong(id != null ? id.getMostSignificantBits() : 0);
		buffer.putLong(id != null ? id.getLeastSignificantBits() : 0);
	}
	public IEvent getEvent() {
		return getData();
	}
	@Override
	protected int thisId() {
		return 549453824;
	}
	@Override
	protected int thisSize() {
		return 2 + 16;
	}
	@Override
	protected void thisToBuffer(ByteBuffer buffer) {
		writeId(buffer, getEvent() != null ? getEvent().getId() : null);
	}
}
