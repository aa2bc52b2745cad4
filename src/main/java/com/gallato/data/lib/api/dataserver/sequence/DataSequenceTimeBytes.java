package com.gallato.data.lib.api.dataserver.sequence;

import java.nio.ByteBuffer;

/**
 * One value of a sequence type: its sequence number, its time and its payload. On the wire (live
 * and stored) it is the sequence number (8 bytes), the time (8 bytes), then the payload.
 */
public class DataSequenceTimeBytes
{

  private static final int headerSize = 8 + 8;

  private final long sequence;
  private final long time;
  private final byte[] bytes;

  /**
   * The array is kept, not copied, so changing it later changes this value.
   */
  public DataSequenceTimeBytes(long sequence, long time, byte[] bytes)
  {
    this.sequence = sequence;
    this.time = time;
    this.bytes = bytes;
  }

  // Reads length bytes from the buffer
  public DataSequenceTimeBytes(ByteBuffer buffer, int length)
  {
    sequence = buffer.getLong();
    time = buffer.getLong();
    // length includes the 16-byte header; for example, 20 leaves a 4-byte payload, and a length
    // under 16 throws.
    bytes = new byte[length - headerSize];
    buffer.get(bytes);
  }

  public long getSequence()
  {
    return sequence;
  }

  public long getTime()
  {
    return time;
  }

  public byte[] getBytes()
  {
    return bytes;
  }

  public int size()
  {
    // This is the length that the buffer constructor expects for the same value.
    return headerSize + bytes.length;
  }

  public void to_buffer(ByteBuffer buffer)
  {
    buffer.putLong(sequence);
    buffer.putLong(time);
    buffer.put(bytes);
  }
}
