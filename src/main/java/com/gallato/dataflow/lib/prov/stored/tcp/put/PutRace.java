/*
 * Answer record for a race: PutEvent writes the event id, then the race id follows. On read, each
 * id is turned back into a lambda IEvent or IRace that only carries that id, or into null. The
 * write order in thisToBuffer and the read order in the constructor must match.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.model.server.lib.api.IEvent;
import com.gallato.model.server.lib.api.IRace;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The answer to GetRace: the event's id as in PutEvent, then the race's id in the same form.
 */
public class PutRace extends PutEvent {
	private final IRace race;
	public PutRace(int refNum, IEvent event, IRace race) {
		super(refNum, event);
		this.race = race;
	}
	public PutRace(RecordInfo header, ByteBuffer buffer) {
		// The event is read before the race by left-to-right argument evaluation. The reference
		// number is the header id's low 20 bits.
		this(header.getId() & 0xfffff, readEvent(buffer), readRace(buffer));
	}
	private static IRace readRace(ByteBuffer buffer) {
		UUID id = SerializationHelper.getUUID(buffer);
		// When getUUID yields null, the answer carries no race; otherwise a lambda IRace holds
		// just the id.
		return id == null ? null : () -> id;
	}
	public IRace getRace() {
		return race;
	}
	@Override
	protected int thisId() {
		return 550502400;
	}
	@Override
	protected int thisSize() {
		// Two 16-byte UUIDs: the event id and then the race id.
		return 16 + 16;
	}
	@Override
	protected void thisToBuffer(ByteBuffer buffer) {
		// The event id is written first, matching the read order of the constructor above.
		super.thisToBuffer(buffer);
		// A null race is written as a null UUID, which SerializationHelper encodes.
		SerializationHelper.putUUID(buffer, race != null ? race.getId() : null);
	}
}
