package com.gallato.data.lib.api.device;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.protocol.Ack;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Device's connection to the device handler was lost. Body: msn, device id.
 */
public class DeviceDisconnectMessage extends Ack {

	private final long id;

	public DeviceDisconnectMessage(ByteBuffer buffer) {
		super(buffer);
		id = buffer.getLong();
	}

	@Override
	public RecordInfo getHeader() {
		return new RecordInfo(GallaToProtocol.Major.DISCONNECT, 16);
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
		return "DeviceDisconnectMessage " + id;
	}

}
