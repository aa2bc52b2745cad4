/*
 * Immutable record whose body is exactly one long time. Subclasses choose the id, and a record can
 * be built from a value or read back from a buffer.
 */
package com.gallato.data.lib.api.protocol;

import com.gallato.data.lib.api.IRecord;

import java.nio.ByteBuffer;

/**
 * A record whose body is one time in milliseconds.
 */
public abstract class TimeRecord implements IRecord
{

  protected TimeRecord(int id, long time)
  {
    this.id = id;
    this.time = time;
  }

  protected TimeRecord(int id, ByteBuffer buffer)
  {
    // Reads the 8-byte time at the buffer's current position and advances it by 8.
    this(id, buffer.getLong());
  }

  @Override
  public RecordInfo getHeader()
  {
    // The body length is Long.BYTES, 8, which matches the single putLong in toBuffer.
    return new RecordInfo(id, Long.BYTES);
  }

  @Override
  public void toBuffer(ByteBuffer buffer)
  {
    buffer.putLong(time);
  }

  public long getTime()
  {
    return time;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + " " + time;
  }

  private final int id;
  private final long time;
}
