/*
 * Caches the newest record for each UUID of one data type. Records come from live data and from
 * stored latest-data results. hasTrue records whether a stored result was taken in while online,
 * and it decides whether getCachedLatestData reports Done or NotComplete. Disconnect and cleanup
 * clear that flag. All map access is synchronized on the instance.
 */
package com.gallato.dataflow.lib.prov.stored.cache;

import com.gallato.data.lib.api.dataserver.latest.DataLatestBytes;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.StoredDataResult;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LatestTypeCache extends TypeCache {
    
    /**
     * When false, insert only marks activity and keeps nothing.
     */
    private final boolean storedToCache;
    private final Map<UUID, DataLatestBytes> map = new HashMap<UUID, DataLatestBytes>();
    /**
     * Set only by insert while the inherited online flag is true. Cleared on disconnect and on
     * cleanup.
     */
    private boolean hasTrue = false;
    
    public LatestTypeCache(TypeDescriptor dataDescriptor, ILiveDataProvider liveProvider, boolean liveToCache, boolean storedToCache) {
        super(dataDescriptor, liveProvider, liveToCache);
        this.storedToCache = storedToCache;
    }
    
    @Override
    public synchronized void liveDisconnected() {
        super.liveDisconnected();
        hasTrue = false;
    }
    
    @Override
    public void liveDataToCache(byte[] bytes) {
        // The record is decoded outside the lock. A live record replaces the entry for its
        // identifier whatever the timestamps are.
        DataLatestBytes d = new DataLatestBytes(ByteBuffer.wrap(bytes), bytes.length);
        synchronized (this) {
            map.put(d.getIdentifier(), d);
        }
    }
    
    /**
     * Insert the data in the cache.
     */
    protected void insert(LatestDataResult data) {
        markDataActivity();
        if (storedToCache && !data.error()) {
            synchronized (this) {
                for (DataLatestBytes d : data.data) {
                    UUID id = d.getIdentifier();
                    DataLatestBytes cur = map.get(id);
                    // We don't insert if we have newer (live) data.
                    if (cur != null && d.getTimestamp() <= cur.getTimestamp()) continue;
                    // Equal timestamps keep the current entry. For example, with a current entry
                    // at 100, a stored record at 100 is skipped and one at 101 replaces it.
                    map.put(id, d);
                }
                // An error result, or storedToCache set to false, leaves hasTrue unchanged.
                if (online) {
                    hasTrue = true;
                }
            }
        }
    }
    
    public synchronized LatestDataResult getCachedLatestData() {
        markDataActivity();
        // The map's entries are returned even when the code is NotComplete. Done requires a stored
        // insert while online since the last disconnect or cleanup.
        return new LatestDataResult(map.values(), hasTrue ? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete);
    }
    
    @Override
    public synchronized void cleanup() {
        map.clear();
        hasTrue = false;
    }
    
    @Override
    public synchronized String toString() {
        return "Latest   " + super.toString() + " data:" + (hasTrue ? "true" : (!map.isEmpty() ? "some" : "none"));
    }
}
