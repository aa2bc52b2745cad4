/*
 * A device event record whose body is the 8-byte msn from Ack followed by the 8-byte device id,
 * hence the fixed body size of 16. Subclasses such as DeviceLogonMessage pass in the record id
 * that the header reports.
 */
package com.gallato.data.lib.api.device;

import com.gallato.data.lib.api.protocol.Ack;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * A record about one device. Body: msn, device id.
 */
public abstract class DeviceMessage extends Ack {

	private final int recordId;
	private final long id;

	protected DeviceMessage(int recordId, ByteBuffer buffer) {
		super(buffer);
		this.recordId = recordId;
		id = buffer.getLong();
	}

	@Override
	public RecordInfo getHeader() {
		return new RecordInfo(recordId, 16);
	}

	@Override
	public void toBuffer(ByteBuffer buffer) {
		super.toBuffer(buffer);
		buffer.putLong(id);
	}

	public long getID() {
		return id;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + id;
	}

}
