package com.gallato.data.lib.api.dataserver;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Request sent to live data server to either subscribe or unsubscribe to live
 * data
 */
public class LiveDataRequest implements IRecord
{

  public LiveDataRequest(TypeDescriptor descriptor, boolean subscribe)
  {
    super();
    this.descriptor = descriptor;
    this.subscribe = subscribe;
  }

  // Construct record from buffer
  public LiveDataRequest(ByteBuffer buffer)
  {
    descriptor = new TypeDescriptor(buffer);
    // Any nonzero short reads as subscribe; toBuffer writes only 1 or 0.
    subscribe = buffer.getShort() != 0;
  }

  @Override
  public RecordInfo getHeader()
  {
    // The size field covers only the body written by toBuffer: 36 + 2 = 38 bytes.
    return new RecordInfo(GallaToProtocol.Major.LIVE_DATA_REQUEST, size);
  }

  @Override
  public void toBuffer(ByteBuffer buffer)
  {
    descriptor.toBuffer(buffer);
    // The flag takes a full short on the wire, not a single byte.
    buffer.putShort((short) (subscribe ? 1 : 0));
  }

  /*** Is this a subscribe or an unsubscribe request? */
  public boolean subscribe()
  {
    return subscribe;
  }

  @Override
  public String toString()
  {
    return (subscribe ? "Subscribe to " : "Unsubscribe from ") + descriptor;
  }

  public TypeDescriptor getDescriptor()
  {
    return descriptor;
  }

  private final TypeDescriptor descriptor;
  // if true we want to subscribe, otherwise we want to unsubscribe
  private final boolean subscribe;

  // length of serialized structure in a buffer
  private static final int size = TypeDescriptor.size + Short.SIZE / Byte.SIZE;
}
