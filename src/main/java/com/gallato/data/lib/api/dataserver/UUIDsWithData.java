/*
 * Holds a record id, a fixed number of UUIDs and the data bytes that follow them; each subclass
 * picks the UUID count. When reading, the data length is whatever the header's body size leaves
 * after the UUIDs, and getHeader computes the same sum again.
 */
package com.gallato.data.lib.api.dataserver;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Live data keyed by ids. The data type is in the low 16 bits of the record id; the body is the
 * ids, then the data.
 */
public abstract class UUIDsWithData implements IRecord
{

  protected UUIDsWithData(IRecordHeader header, ByteBuffer buffer, int count)
  {
    id = header.getId();
    uuids = new UUID[count];
    for (int i = 0; i < count; i++)
    {
      uuids[i] = SerializationHelper.getUUID(buffer);
    }
    // The data length is the body size minus 16 bytes per id: a 40-byte body with two ids leaves 8
    // bytes. A body shorter than the ids gives a negative length, and allocating the array then
    // throws.
    bytes = new byte[header.getRecordSize() - count * uuidSize];
    buffer.get(bytes);
  }

  @Override
  public RecordInfo getHeader()
  {
    return new RecordInfo(id, uuids.length * uuidSize + bytes.length);
  }

  @Override
  public void toBuffer(ByteBuffer buffer)
  {
    for (UUID uuid : uuids)
    {
      SerializationHelper.putUUID(buffer, uuid);
    }
    buffer.put(bytes);
  }

  protected UUID getUUID(int index)
  {
    return uuids[index];
  }

  public int getType()
  {
    return GallaToProtocol.getType(id);
  }

  public byte[] getBytes()
  {
    return bytes;
  }

  private final int id;
  private final UUID[] uuids;
  private final byte[] bytes;

  private static final int uuidSize = 16;
}
