package com.gallato.data.lib.api.dataserver;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Tells a live data client which handle the server uses for a descriptor; HandleWithData records
 * carry only the handle.
 */
public class HandleAlias implements IRecord
{

  public HandleAlias(int handle, TypeDescriptor descriptor)
  {
    this.handle = handle;
    this.descriptor = descriptor;
  }

  // Construct record from buffer
  public HandleAlias(ByteBuffer buffer)
  {
    // Handles are 16 bits, read as HandleWithData reads them from its id
    handle = buffer.getShort() & 0xffff;
    descriptor = new TypeDescriptor(buffer);
  }

  @Override
  public RecordInfo getHeader()
  {
    // The body is the handle in 2 bytes, then the descriptor in TypeDescriptor.size bytes.
    return new RecordInfo(GallaToProtocol.Major.HandleAlias, Short.BYTES + TypeDescriptor.size);
  }

  @Override
  public void toBuffer(ByteBuffer buffer)
  {
    // A handle must fit in 16 bits, because only its low 16 bits are written and read back.
    buffer.putShort((short) handle);
    descriptor.toBuffer(buffer);
  }

  public int getHandle()
  {
    return handle;
  }

  public TypeDescriptor getTypeDescriptor()
  {
    return descriptor;
  }

  @Override
  public String toString()
  {
    return "Handle " + handle + " = " + descriptor;
  }

  private final int handle;
  private final TypeDescriptor descriptor;
}
