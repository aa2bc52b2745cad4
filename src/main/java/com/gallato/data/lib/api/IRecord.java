package com.gallato.data.lib.api;

import java.nio.ByteBuffer;

/**
 * A record of the protocol: a header followed by the body that toBuffer writes.
 */
public interface IRecord
{
  /**
   * The header's size must match the number of bytes toBuffer writes.
   */
  IRecordHeader getHeader();

  /**
   * Writes the body, exactly getHeader().getRecordSize() bytes.
   */
  void toBuffer(ByteBuffer buffer);
}
