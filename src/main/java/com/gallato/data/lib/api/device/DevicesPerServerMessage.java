package com.gallato.data.lib.api.device;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.protocol.BytesRecord;

import java.nio.ByteBuffer;

/**
 * Devices connected to each server; the body, all of the buffer's remaining bytes, is passed on as it is.
 */
public class DevicesPerServerMessage extends BytesRecord {

	public DevicesPerServerMessage(ByteBuffer buffer) {
		// All remaining bytes are taken, so the buffer must end at this body.
		super(GallaToProtocol.Major.DEVICES_PER_SERVER, buffer, buffer.remaining());
	}

}
