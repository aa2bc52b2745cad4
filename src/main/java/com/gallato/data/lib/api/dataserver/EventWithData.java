package com.gallato.data.lib.api.dataserver;

import com.gallato.data.lib.api.IRecordHeader;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Live data of an event: the body is the event id and the data.
 */
public class EventWithData extends UUIDsWithData
{

  public EventWithData(IRecordHeader header, ByteBuffer buffer)
  {
    // One id, the event, comes before the data, so the data is the body size less 16 bytes.
    super(header, buffer, 1);
  }

  public UUID getEvent()
  {
    return getUUID(0);
  }

  @Override
  public String toString()
  {
    return "Data of type " + getType() + " for event " + getEvent() + " (" + getBytes().length + " bytes)";
  }
}
