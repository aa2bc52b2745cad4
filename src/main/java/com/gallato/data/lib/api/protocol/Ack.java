package com.gallato.data.lib.api.protocol;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;

import java.nio.ByteBuffer;

/**
 * Acknowledges the record with the given message sequence number. Records that want an ack extend
 * this class, so their body starts with the msn.
 */
public class Ack implements IRecord
{

  public Ack(long msn)
  {
    this.msn = msn;
  }

  public Ack(ByteBuffer buffer)
  {
    msn = buffer.getLong();
  }

  @Override
  public RecordInfo getHeader()
  {
    // The 8-byte msn is the whole body; subclasses override the header and append their fields
    // after it.
    return new RecordInfo(GallaToProtocol.Major.Ack, Long.BYTES);
  }

  @Override
  public void toBuffer(ByteBuffer buffer)
  {
    buffer.putLong(msn);
  }

  public long getMsn()
  {
    return msn;
  }

  @Override
  public String toString()
  {
    return "Ack " + msn;
  }

  private final long msn;
}
