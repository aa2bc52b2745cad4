/*
 * Log-off message that carries a long id after the fields its Ack superclass holds, and that reads
 * and writes them in one ByteBuffer in the same order.
 */
package com.gallato.data.lib.api.device;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.protocol.Ack;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

public class DeviceLogOffMessage extends Ack {

	// Members
	private final long id;

	// Constructor
	public DeviceLogOffMessage(long msn, long id) {
		super(msn);
		this.id = id;
	}
	public DeviceLogOffMessage(ByteBuffer buffer) {
		super(buffer);

		// The id is read after the superclass fields, which matches the order toBuffer writes them
		// in.
		id = buffer.getLong();

	}

	// toString
	public String toString() {
		return "Lommy "+id+" GONE";
	}

	// Get
	public RecordInfo getHeader() {
		// The header pairs the LOGOFF kind with a fixed length of 16.
		return new RecordInfo(GallaToProtocol.Major.LOGOFF, 16);
	}

	public void toBuffer(ByteBuffer buffer) {
		super.toBuffer(buffer);
		buffer.putLong(id);
	}

	public long getID() {
		return id;
	}
	
	

}
