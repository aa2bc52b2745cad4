/*
 * A position record read from a buffer and sent under the POSITION_MULTIPLE id, with the body
 * layout and size of AbstractPositionMessage.
 */
package com.gallato.data.lib.api.device;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Several positions of a device.
 */
public class MultiplePositionMessage extends AbstractPositionMessage {

	public MultiplePositionMessage(ByteBuffer buffer) {
		super(buffer);
	}

	@Override
	public RecordInfo getHeader() {
		return new RecordInfo(GallaToProtocol.Major.POSITION_MULTIPLE, size());
	}

}
