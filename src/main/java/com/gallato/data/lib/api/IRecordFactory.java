package com.gallato.data.lib.api;

import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Builds records from a header and a buffer holding exactly the body.
 */
public interface IRecordFactory
{
  /**
   * @return the record, or null when the id is not known
   */
  IRecord readRecord(RecordInfo info, ByteBuffer buffer);
}
