package com.gallato.data.lib.api.protocol;

import com.gallato.data.lib.api.GallaToProtocol;

import java.nio.ByteBuffer;

/**
 * Time of the sender; a time of 0 asks the other side for its time.
 */
public class UTCTime extends TimeRecord
{

  public UTCTime(long time)
  {
    super(GallaToProtocol.Major.UTCTime, time);
  }

  public UTCTime(ByteBuffer buffer)
  {
    super(GallaToProtocol.Major.UTCTime, buffer);
  }

  /**
   * The header is not read. The body is always parsed as one eight-byte time.
   */
  public UTCTime(RecordInfo header, ByteBuffer buffer)
  {
    this(buffer);
  }
}
