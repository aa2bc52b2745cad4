package com.gallato.util.lib.api.serialize;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SerializationHelper {

	/**
	 * Reads 16 bytes, most significant half first; all zero bytes read as null.
	 */
	public static UUID getUUID(ByteBuffer buffer) {
		long most = buffer.getLong();
		long least = buffer.getLong();
		// A UUID whose bits are all zero reads back as null, not as that UUID.
		return most == 0 && least == 0 ? null : new UUID(most, least);
	}

	/**
	 * Writes 16 bytes, most significant half first; null is written as zero bytes.
	 */
	public static void putUUID(ByteBuffer buffer, UUID uuid) {
		buffer.putLong(uuid == null ? 0 : uuid.getMostSignificantBits());
		buffer.putLong(uuid == null ? 0 : uuid.getLeastSignificantBits());
	}

	/**
	 * Reads a string written by putString; -1 as length reads as null.
	 */
	public static String getString(ByteBuffer buffer) {
		int length = buffer.getInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		// Reads exactly length bytes; a buffer holding fewer throws BufferUnderflowException.
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Writes the length of the UTF-8 bytes as an int, then the bytes; null is written as length -1.
	 */
	public static void putString(ByteBuffer buffer, String string) {
		if (string == null) {
			buffer.putInt(-1);
			return;
		}
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		buffer.putInt(bytes.length);
		buffer.put(bytes);
	}

	/**
	 * Number of bytes putString writes for the string.
	 */
	public static int getStringSize(String string) {
		// Matches putString: 4 length bytes plus the UTF-8 bytes, so "é" takes 4 + 2 = 6 and null
		// takes 4.
		return Integer.BYTES + (string == null ? 0 : string.getBytes(StandardCharsets.UTF_8).length);
	}
}
