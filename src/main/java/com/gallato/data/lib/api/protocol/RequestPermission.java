package com.gallato.data.lib.api.protocol;

import com.gallato.data.lib.api.GallaToProtocol;

import java.nio.ByteBuffer;

/**
 * Asks the server for permissions; the body is passed on as it is.
 */
public class RequestPermission extends BytesRecord
{

  public RequestPermission(RecordInfo header, ByteBuffer buffer)
  {
    // The id is fixed; the header supplies only the body size.
    super(GallaToProtocol.Major.RequesPermission, buffer, header.getRecordSize());
  }
}
