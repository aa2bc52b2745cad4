package com.gallato.data.lib.api.dataserver.latest;

import com.gallato.data.lib.api.dataserver.StoredDataResult;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * Answer to a latest data request: the latest value of each object.
 */
public class LatestDataResult extends StoredDataResult
{

  public final Collection<DataLatestBytes> data;

  // No data (null) is kept as an empty collection
  public LatestDataResult(Collection<DataLatestBytes> data, Code code)
  {
    super(code);
    this.data = data == null ? Collections.emptyList() : data;
  }

  /**
   * Puts the values into the map by identifier, keeping the newer value where one is there.
   */
  public static void updateMap(Map<UUID, DataLatestBytes> map, Collection<DataLatestBytes> data)
  {
    // The map is changed in place, and data must not be null.
    for (DataLatestBytes d : data)
    {
      DataLatestBytes cur = map.get(d.getIdentifier());
      // Only a strictly newer value replaces; on equal timestamps the value already in the map
      // stays.
      if (cur == null || d.getTimestamp() > cur.getTimestamp())
      {
        map.put(d.getIdentifier(), d);
      }
    }
  }
}
