package com.gallato.data.lib.api.dataserver;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Live data of an event. The data type is in the low 16 bits of the id; the body is the event id
 * and the data.
 */
public class EventWithData implements IRecord
{

  public EventWithData(IRecordHeader header, ByteBuffer buffer)
  {
    type = GallaToProtocol.getType(header);
    event = SerializationHelper.getUUID(buffer);
    bytes = new byte[header.getRecordSize() - uuidSize];
    buffer.get(bytes);
  }

  @Override
  public RecordInfo getHeader()
  {
    return new RecordInfo(GallaToProtocol.Major.EventWithData | type, uuidSize + bytes.length);
  }

  @Override
  public void toBuffer(ByteBuffer buffer)
  {
    SerializationHelper.putUUID(buffer, event);
    buffer.put(bytes);
  }

  public UUID getEvent()
  {
    return event;
  }

  public int getType()
  {
    return type;
  }

  public byte[] getBytes()
  {
    return bytes;
  }

  @Override
  public String toString()
  {
    return "Data of type " + type + " for event " + event + " (" + bytes.length + " bytes)";
  }

  private final int type;
  private final UUID event;
  private final byte[] bytes;

  private static final int uuidSize = 16;
}
