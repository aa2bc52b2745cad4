package com.gallato.data.lib.api.dataserver.latest;

import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The latest value of one object: its identifier, its time and its payload. On the wire (live and
 * stored) it is the identifier (16 bytes), the time (8 bytes), then the payload.
 */
public class DataLatestBytes
{

  private static final int headerSize = 16 + 8;

  private final UUID identifier;
  private final long timestamp;
  private final byte[] bytes;

  // Reads length bytes from the buffer
  public DataLatestBytes(ByteBuffer buffer, int length)
  {
    identifier = SerializationHelper.getUUID(buffer);
    timestamp = buffer.getLong();
    // length counts the 24-byte header; for example, 30 leaves a 6-byte payload, and a length
    // under 24 throws.
    bytes = new byte[length - headerSize];
    buffer.get(bytes);
  }

  public UUID getIdentifier()
  {
    return identifier;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public int size()
  {
    // This is the length that the buffer constructor expects for the same value.
    return headerSize + bytes.length;
  }

  public void to_buffer(ByteBuffer buffer)
  {
    SerializationHelper.putUUID(buffer, identifier);
    buffer.putLong(timestamp);
    buffer.put(bytes);
  }
}
