package com.gallato.data.lib.api.device;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.protocol.BytesRecord;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Message to or from a device; the body is passed on as it is.
 */
public class Message extends BytesRecord {

	public Message(int recordSize, ByteBuffer buffer) {
		// recordSize bytes are copied from the buffer, and its position moves past them.
		super(GallaToProtocol.Major.Message, buffer, recordSize);
	}

	public Message(RecordInfo header, ByteBuffer buffer) {
		this(header.getRecordSize(), buffer);
	}

}
