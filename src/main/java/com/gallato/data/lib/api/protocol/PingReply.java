package com.gallato.data.lib.api.protocol;

import com.gallato.data.lib.api.GallaToProtocol;

import java.nio.ByteBuffer;

/**
 * Answer to a PingRequest, with the time of the request.
 */
public class PingReply extends TimeRecord
{

  public PingReply(long time)
  {
    super(GallaToProtocol.Major.PING_REPLY, time);
  }

  public PingReply(ByteBuffer buffer)
  {
    super(GallaToProtocol.Major.PING_REPLY, buffer);
  }

  public PingReply(RecordInfo header, ByteBuffer buffer)
  {
    // The header is not used; TimeRecord reads the body from the buffer alone.
    this(buffer);
  }
}
