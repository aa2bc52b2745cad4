package com.gallato.data.lib.api.dataserver;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/**
 * Live data of a race. The data type is in the low 16 bits of the id; the body is the event id,
 * the race id and the data.
 */
public class EventRaceWithData implements IRecord
{

  public EventRaceWithData(IRecordHeader header, ByteBuffer buffer)
  {
    type = GallaToProtocol.getType(header);
    eventRace = new EventRace(SerializationHelper.getUUID(buffer), SerializationHelper.getUUID(buffer));
    bytes = new byte[header.getRecordSize() - idsSize];
    buffer.get(bytes);
  }

  @Override
  public RecordInfo getHeader()
  {
    return new RecordInfo(GallaToProtocol.Major.EventRaceWithData | type, idsSize + bytes.length);
  }

  @Override
  public void toBuffer(ByteBuffer buffer)
  {
    SerializationHelper.putUUID(buffer, eventRace.event());
    SerializationHelper.putUUID(buffer, eventRace.race());
    buffer.put(bytes);
  }

  public EventRace getEventRace()
  {
    return eventRace;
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
    return "Data of type " + type + " for " + eventRace + " (" + bytes.length + " bytes)";
  }

  private final int type;
  private final EventRace eventRace;
  private final byte[] bytes;

  private static final int idsSize = 16 + 16;
}
