package com.gallato.data.lib.api.device;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.protocol.Ack;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Device logged on to the device handler. Body: msn, device id.
 */
public class DeviceLogonMessage extends Ack {

	private final long id;

	public DeviceLogonMessage(ByteBuffer buffer) {
		super(buffer);
		id = buffer.getLong();
	}

	@Override
	public RecordInfo getHeader() {
		return new RecordInfo(GallaToProtocol.Major.LOGON, 16);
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
		return "DeviceLogonMessage " + id;
	}

}
