/*
 * Keeps a record id and an opaque body. getHeader reports the array length as the body size, which
 * is exactly what toBuffer writes.
 */
package com.gallato.data.lib.api.protocol;

import com.gallato.data.lib.api.IRecord;

import java.nio.ByteBuffer;

/**
 * A record whose body is a block of bytes that the protocol does not look into.
 */
public abstract class BytesRecord implements IRecord
{

  protected BytesRecord(int id, byte[] bytes)
  {
    this.id = id;
    this.bytes = bytes;
  }

  protected BytesRecord(int id, ByteBuffer buffer, int size)
  {
    this(id, new byte[size]);
    // Copies exactly size bytes; ByteBuffer throws BufferUnderflowException when fewer remain.
    buffer.get(bytes);
  }

  @Override
  public RecordInfo getHeader()
  {
    return new RecordInfo(id, bytes.length);
  }

  @Override
  public void toBuffer(ByteBuffer buffer)
  {
    buffer.put(bytes);
  }

  public byte[] getBytes()
  {
    return bytes;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + " (" + bytes.length + " bytes)";
  }

  private final int id;
  private final byte[] bytes;
}
