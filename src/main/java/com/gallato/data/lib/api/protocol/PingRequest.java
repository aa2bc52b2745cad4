package com.gallato.data.lib.api.protocol;

import com.gallato.data.lib.api.GallaToProtocol;

import java.nio.ByteBuffer;

/**
 * Ping of the heartbeat; the reply carries the same time.
 */
public class PingRequest extends TimeRecord
{

  public PingRequest(long time)
  {
    super(GallaToProtocol.Major.PING_REQUEST, time);
  }

  public PingRequest(ByteBuffer buffer)
  {
    super(GallaToProtocol.Major.PING_REQUEST, buffer);
  }

  public PingRequest(RecordInfo header, ByteBuffer buffer)
  {
    // The header is not used; the id is always PING_REQUEST, whatever the header holds.
    this(buffer);
  }
}
