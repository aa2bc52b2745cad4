package com.gallato.data.lib.api.protocol;

import com.gallato.data.lib.api.GallaToProtocol;

import java.nio.ByteBuffer;

/**
 * The server's answer to a RequestPermission; the body is passed on as it is.
 */
public class RequestPermissionReply extends BytesRecord
{

  public RequestPermissionReply(RecordInfo header, ByteBuffer buffer)
  {
    // Copies header.getRecordSize() bytes as the body; the id here is always the fixed one.
    super(GallaToProtocol.Major.RequesPermissionReply, buffer, header.getRecordSize());
  }
}
