package com.gallato.data.lib.api.dataserver;

import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Descriptor for data stream - type is a value from DataTypes, and the UUID specifies for which race the data stream is relevant.
 * If the UUID is null then we want data from all races for the given event.
 * The special data type 28 also holds the course area id.
 */
public class TypeDescriptor implements Comparable<TypeDescriptor>
{

  public TypeDescriptor(UUID event, UUID race, int type)
  {
    super();
    this.event = event;
    // For type 28 the race slot belongs to the course area, so no race is kept.
    this.race = type == 28 ? null : race;
    this.type = type;
    this.course_area_id = NULL_COURSE_AREA;
  }
  
  public TypeDescriptor(EventRace eventRace, int type)
  {
    this(eventRace.event(), eventRace.race(), type);
  }

  // Constructs descriptor for event level messages
  public TypeDescriptor(UUID event, int type)
  {
    this(event, null, type);
  }
  
  // Constructs descriptor for event level messages
  public TypeDescriptor(UUID event, int type, int course_area_id)
  {
    // For type 28 this is how a course area is given; the race stays null.
    this(event, null, type);
    this.course_area_id = course_area_id;
  }

  // Construct record from buffer - race is always present
  public TypeDescriptor(ByteBuffer buffer)
  {
    event = SerializationHelper.getUUID(buffer);
    race = SerializationHelper.getUUID(buffer);
    type = buffer.getInt();
    // For type 28 this moves the value read from the race slot into course_area_id and sets race
    // to null.
    readCourseArea();
  }

  // Construct record from buffer
  public TypeDescriptor(ByteBuffer buffer, boolean has_race)
  {
    event = SerializationHelper.getUUID(buffer);
    // Without a race only 20 bytes are read, not the 36 in size.
    race = has_race ? SerializationHelper.getUUID(buffer) : null;
    type = buffer.getInt();
    readCourseArea();
  }
  
  // Setup course_area_id when the descriptor has the special type 28
  private void readCourseArea()
  {
    if (type == 28)
    {
      // the course area id is stored in the race field
      course_area_id = race != null ? (int)race.getLeastSignificantBits() : NULL_COURSE_AREA;
      race = null;
    }
    else
    {
      course_area_id = NULL_COURSE_AREA;
    }
  }

  // write record to buffer
  public void toBuffer(ByteBuffer buffer)
  {
    SerializationHelper.putUUID(buffer, event);
    // If type is 28 the race id is the course area
    if (type == 28)
    {
      // This mirrors readCourseArea: the high half is 0 and the low half holds the course area,
      // sign extended, so -1 is written as all one bits.
      buffer.putLong(0);
      buffer.putLong(course_area_id);
    }
    else
    {
      SerializationHelper.putUUID(buffer, race);
    }
    buffer.putInt(type);
  }

  public boolean hasRace()
  {
    return race != null;
  }

  public boolean controlPositionsAttachedToRace()
  {
    // Type 26 is attached to a race only when a race id is present.
    return type == 26 && race != null;
  }
  
  public EventRace getEventRace()
  {
    return new EventRace(event, race);
  }

  @Override
  public String toString()
  {
    if (type == 28)
    {
      return DataTypes.dataTypeToString(type) + "|" + event + "|" + "COURSE_AREA=" + course_area_id;
    }
    else
    {
      return race == null
              ? DataTypes.dataTypeToString(type) + "|" + event
              : DataTypes.dataTypeToString(type) + "|" + event + "," + race;
    }
  }

  @Override
  public boolean equals(Object other)
  {
    if (other instanceof TypeDescriptor)
    {
      TypeDescriptor that = (TypeDescriptor) other;
      // For type 28 the course area takes the place of the race in equality.
      return type == that.type && Comparators.equalObjects(event, that.event)
              && (type == 28 ? 
                  Comparators.equalObjects(course_area_id, that.course_area_id) :
                  Comparators.equalObjects(race, that.race));
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    int hash = 3;
    hash = 23 * hash + (this.event != null ? this.event.hashCode() : 0);
    // For type 28 the race is always null after construction, so equal descriptors still hash the
    // same.
    hash = 23 * hash + (this.race != null ? this.race.hashCode() : 0);
    hash = 23 * hash + type;
    return hash;
  }

  @Override
  public int compareTo(TypeDescriptor that)
  {
    // compare in this order: event,race,type,course area
    int c = Comparators.compareUUIDs(event, that.event);
    if (c != 0)
    {
      return c;
    }
    c = Comparators.compareUUIDs(race, that.race);
    if (c != 0)
    {
      return c;
    }
    c = this.type - that.type;
    if (c != 0)
    {
      return c;
    }
    return Integer.compare(course_area_id, that.course_area_id);
  }

  /**
   * @return the event id
   */
  public UUID getEvent()
  {
    return event;
  }

  /**
   * @return the race id
   * It could be null for event level types
   */
  public UUID getRace()
  {
    return race;
  }

  /**
   * @return the data type
   */
  public int getType()
  {
    return type;
  }

  /**
   * @return the course_area_id There is a specific case for type 28
   *         for this type a int is used instead of UUID for the race id
   *         This function returns the value stored in race as integer
   *         If type is different than 28 NULL_COURSE_AREA is returned
   */
  public int getCourseAreaId()
  {
    return course_area_id;
  }
  /**
   * Marks that no course area is set; every type other than 28 carries this value.
   */
  public static final int NULL_COURSE_AREA = -1;

  private final UUID event;
  // This could be null
  private UUID race;
  private final int type;
  
  private int course_area_id;

  // size of data in this structure when uploaded to a buffer - this is always 16 + 16 + 4
  public static final int size = 16 + 16 + 4;
}
