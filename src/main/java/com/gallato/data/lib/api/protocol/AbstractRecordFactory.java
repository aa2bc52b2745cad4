package com.gallato.data.lib.api.protocol;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordFactory;

import java.nio.ByteBuffer;

/**
 * Record factory that subclasses fill in with fromBuffer.
 */
public abstract class AbstractRecordFactory implements IRecordFactory
{

  @Override
  public IRecord readRecord(RecordInfo info, ByteBuffer buffer)
  {
    // Passes straight through; a null result means the id is not known.
    return fromBuffer(info, buffer);
  }

  /**
   * @return the record, or null when the id is not known
   */
  public abstract IRecord fromBuffer(RecordInfo info, ByteBuffer buffer);
}
