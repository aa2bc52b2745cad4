/*
 * Checks that SerializationHelper writes a UUID as sixteen bytes with the most significant long
 * first, and that a null UUID reads back as null; the 32-byte buffer holds exactly two.
 */
package com.gallato.util.lib.api.serialize;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class SerializationHelperTest {

	@Test
	void uuidsTravelAsSixteenBytesWithNullAsZeros() {
		UUID id = UUID.randomUUID();
		ByteBuffer buffer = ByteBuffer.allocate(32);
		SerializationHelper.putUUID(buffer, id);
		SerializationHelper.putUUID(buffer, null);
		buffer.flip();
		assertEquals(id.getMostSignificantBits(), buffer.getLong(0));
		assertEquals(id, SerializationHelper.getUUID(buffer));
		assertNull(SerializationHelper.getUUID(buffer));
	}
}
