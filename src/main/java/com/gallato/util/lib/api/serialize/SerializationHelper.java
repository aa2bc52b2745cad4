package com.gallato.util.lib.api.serialize;

import java.nio.ByteBuffer;
import java.util.UUID;

public class SerializationHelper {

	/**
	 * Reads 16 bytes, most significant half first; all zero bytes read as null.
	 */
	public static UUID getUUID(ByteBuffer buffer) {
		long most = buffer.getLong();
		long least = buffer.getLong();
		return most == 0 && least == 0 ? null : new UUID(most, least);
	}

	/**
	 * Writes 16 bytes, most significant half first; null is written as zero bytes.
	 */
	public static void putUUID(ByteBuffer buffer, UUID uuid) {
		buffer.putLong(uuid == null ? 0 : uuid.getMostSignificantBits());
		buffer.putLong(uuid == null ? 0 : uuid.getLeastSignificantBits());
	}
}
