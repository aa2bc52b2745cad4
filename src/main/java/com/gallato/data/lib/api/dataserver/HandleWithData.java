package com.gallato.data.lib.api.dataserver;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.protocol.BytesRecord;

import java.nio.ByteBuffer;

/**
 * Live data for the descriptor a HandleAlias named. The handle is in the low 16 bits of the id, the
 * data is the body.
 */
public class HandleWithData extends BytesRecord
{

  public HandleWithData(int handle, byte[] bytes)
  {
    // The handle is masked with Type.Mask and or-ed into the major id, so it must fit the type
    // bits.
    super(GallaToProtocol.Major.HandleWithData | (handle & GallaToProtocol.Type.Mask), bytes);
  }

  public HandleWithData(IRecordHeader header, ByteBuffer buffer)
  {
    super(header.getId(), buffer, header.getRecordSize());
  }

  public int getHandle()
  {
    // The handle is read back from the type bits of the header id.
    return GallaToProtocol.getType(getHeader());
  }
}
