package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.model.server.lib.api.IEvent;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The answer to GetEvent: the event's id, or a zero id when the provider has no such event.
 */
public class PutEvent extends PutBase<IEvent> {
	public PutEvent(int refNum, IEvent event) {
		super(refNum, event);
	}
	public PutEvent(RecordInfo header, ByteBuffer buffer) {
		super(header, readEvent(buffer));
	}
	/*package*/static IEvent readEvent(ByteBuffer buffer) {
		// No event is sent as a zero id.
		UUID id = SerializationHelper.getUUID(buffer);
		// The result carries only the id.
		return id == null ? null : () -> id;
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
		// Always 16 bytes, even when there is no event.
		return 16;
	}
	@Override
	protected void thisToBuffer(ByteBuffer buffer) {
		// A null event is written as a null id, which readEvent turns back into null.
		SerializationHelper.putUUID(buffer, getEvent() != null ? getEvent().getId() : null);
	}
}
