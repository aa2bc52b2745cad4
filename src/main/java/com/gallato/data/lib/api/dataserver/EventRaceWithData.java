package com.gallato.data.lib.api.dataserver;

import com.gallato.data.lib.api.IRecordHeader;

import java.nio.ByteBuffer;

/**
 * Live data of a race: the body is the event id, the race id and the data.
 */
public class EventRaceWithData extends UUIDsWithData
{

  public EventRaceWithData(IRecordHeader header, ByteBuffer buffer)
  {
    // Two ids, the event and then the race, come before the data; getEventRace reads them in that
    // order.
    super(header, buffer, 2);
  }

  public EventRace getEventRace()
  {
    return new EventRace(getUUID(0), getUUID(1));
  }

  @Override
  public String toString()
  {
    return "Data of type " + getType() + " for " + getEventRace() + " (" + getBytes().length + " bytes)";
  }
}
