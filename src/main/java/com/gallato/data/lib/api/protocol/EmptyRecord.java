/*
 * A record whose body has zero bytes. Neither constructor nor toBuffer touches the buffer, so
 * reading one leaves the buffer position unchanged.
 */
package com.gallato.data.lib.api.protocol;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;

import java.nio.ByteBuffer;

/**
 * Record with id 0 and no body.
 */
public class EmptyRecord implements IRecord
{

  public EmptyRecord()
  {
  }

  public EmptyRecord(ByteBuffer buffer)
  {
  }

  @Override
  public RecordInfo getHeader()
  {
    return new RecordInfo(GallaToProtocol.Major.Empty, 0);
  }

  @Override
  public void toBuffer(ByteBuffer buffer)
  {
  }

  @Override
  public String toString()
  {
    return "Empty record";
  }
}
