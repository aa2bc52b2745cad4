/*
 * A position record sent under the POSITION id, built from a single position or read from a
 * buffer.
 */
package com.gallato.data.lib.api.device;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * One position of a device.
 */
public class PositionMessage extends AbstractPositionMessage {

	public PositionMessage(long msn, long deviceId, Position position) {
		// A body holding one position is 8 + 8 + 4 + 24 = 44 bytes.
		super(msn, deviceId, List.of(position));
	}

	public PositionMessage(ByteBuffer buffer) {
		super(buffer);
	}

	@Override
	public RecordInfo getHeader() {
		return new RecordInfo(GallaToProtocol.Major.POSITION, size());
	}

}
