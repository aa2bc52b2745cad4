/*
 * Keeps one cache per type descriptor and answers stored-data requests from those caches. Caches
 * are created on demand by the inform and liveSubscribe paths. The type's flag bits choose a
 * sequence-time, latest or online cache, and each new cache is given the current live connection
 * state. Read requests never create a cache and report a miss instead. A maintenance timer on the
 * IO service reschedules itself and drops caches that report themselves inactive. The map and the
 * online flag are guarded by the instance lock, while the request counter is atomic.
 */
package com.gallato.dataflow.lib.prov.stored.cache;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.cache.ICacheFeatures;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.data.lib.api.dataserver.EventRace;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.AbstractStoreDataProvider;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.dataserver.StoredDataResult;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.seqtimedatatable.btreememdisk.NodeManager;
import com.gallato.util.lib.api.seqtimedatatable.btreememdisk.SeqTimeDataTableBTreeMemDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StoredDataProviderStorage extends AbstractStoreDataProvider {
	
	private static final Logger logger = Logger.getLogger(StoredDataProviderStorage.class);
	
	/**
	 * Delay between maintenance passes; each pass arms the timer for the next one.
	 */
	private static final Duration maintenanceInterval = new Duration(5, Duration.Unit.SECONDS);
	
    /**
     * Read and written only while holding this instance's lock.
     */
    private final Map<TypeDescriptor, TypeCache> map = new HashMap<TypeDescriptor, TypeCache>();
    private final IOService ioService;
    private final ILiveDataProvider liveDataProvider;
    private final ICacheFeatures cacheFeatures;
	private final NodeManager nodeManager;
	/**
	 * Counts read requests that found a cache of the right kind; getRequestStatus(true) resets it.
	 */
	private final AtomicInteger requestCount = new AtomicInteger();
    
	/**
	 * Last state reported through liveConnected or liveDisconnected, handed to caches created
	 * later so they start in step with the others.
	 */
	private boolean online = false;
	
	/**
	 * Removes every cache whose isActive() is false, calling cleanup() on it first, then arms a
	 * one-shot timer outside the lock whose handler calls this method again. One call from the
	 * constructor therefore keeps passes running every five seconds for as long as each wait ends
	 * without error.
	 */
	public void clearCache() {
		synchronized (this) {
			for (Iterator<Map.Entry<TypeDescriptor, TypeCache>> it=map.entrySet().iterator(); it.hasNext(); ) {
				TypeCache value = it.next().getValue();
				if (!value.isActive()) {
					value.cleanup();
					it.remove();
				}
			}
		}
		Asio.waitFromNowOnce(ioService, maintenanceInterval, handleTimeout);
	}
	
	/**
	 * An error from the wait skips clearCache, so no new timer is armed and the maintenance loop
	 * stops.
	 */
	private final IHandleTimeout handleTimeout = new IHandleTimeout() {
		@Override
		public void handle_timeout(IOMessageCode err) {
			if (err.isOK()) 
				clearCache();
		}
	};
	
	public StoredDataProviderStorage(IOService ioService, ILiveDataProvider liveDataProvider, ICacheFeatures cacheFeatures, File cachePath, int cacheMaxMemNodes, int cacheMaxNodeSize)  {
		this.ioService = ioService;
		this.liveDataProvider = liveDataProvider;
		this.cacheFeatures = cacheFeatures;
		this.nodeManager = new NodeManager(cachePath, cacheMaxMemNodes, cacheMaxNodeSize);
		// Starts the maintenance loop; handleTimeout is already assigned because field
		// initializers run before the constructor body.
		clearCache();
	}
	
	public String getStatusString() {
		synchronized (this) {
			List<TypeDescriptor> descriptors = new ArrayList<TypeDescriptor>(map.keySet());
			Collections.sort(descriptors); //Group race types together (even if different TypeDescriptor objects).
			
			// Each line starts with "\n| ": the node manager status first, then a header whenever
			// the event or race changes between sorted descriptors, then one indented line per
			// cache. For example, two descriptors sharing one EventRace give one header followed
			// by two cache lines.
			String st	= "\n| " + nodeManager.statusString();
			EventRace lastEventRace = null;
			for (TypeDescriptor key : descriptors) {
				EventRace eventRace = key.getEventRace();
				if (!eventRace.equals(lastEventRace)) {
					lastEventRace = eventRace;
					// The first descriptor of each group decides whether the heading says Race or
					// Event.
					st	+= (key.hasRace() ? "\n| Race " : "\n| Event ") + lastEventRace;
				}
				st	+= "\n|   " + map.get(key);
			}
			return st;
		}
	}
	
	/**
	 * Tests the type's flags in the order sequence-time, latest, online, and the first match wins.
	 * Each sequence cache gets its own table over the shared node manager. Unknown flags are
	 * logged and yield null, so callers must allow for a missing cache.
	 */
	private TypeCache createTypeCache(TypeDescriptor descriptor) {
		int type = descriptor.getType();
		if (DataTypes.isSequenceTimeType(type))
			return new SequenceTypeCache(descriptor, liveDataProvider, new SeqTimeDataTableBTreeMemDisk(nodeManager), cacheFeatures.liveToCacheForType(descriptor), cacheFeatures.storedToCacheForType(descriptor));
		else if (DataTypes.isLatestType(type))
			return new LatestTypeCache(descriptor, liveDataProvider, cacheFeatures.liveToCacheForType(descriptor), cacheFeatures.storedToCacheForType(descriptor));
		else if (DataTypes.isOnlineType(type))
			return new OnlineTypeCache(descriptor, liveDataProvider, this);
		else
			logger.error("Unknown data type flag: " + Integer.toHexString(type));
		return null;
	}
	
	/**
	 * Holding the instance lock ensures two threads cannot build two caches for one descriptor. A
	 * null from createTypeCache is not stored, so an unknown type is retried and logged again on
	 * every call with create set.
	 */
	private synchronized TypeCache getOrCreateIf(TypeDescriptor descriptor, boolean create) {
		TypeCache cache = map.get(descriptor);
		if (cache==null && create) {
			cache = createTypeCache(descriptor);
			if (cache != null) {
				// Without this, a cache created while online would have missed the earlier
				// liveConnected broadcast and would stay offline.
				if (online) cache.liveConnected();
				map.put(descriptor, cache);
			}
		}
		return cache;
	}
	
	/**
	 * Returns null both when no cache exists and when the descriptor's cache is of another kind,
	 * so the cast never fails.
	 */
	private SequenceTypeCache getSequenceTypeCache(TypeDescriptor descriptor, boolean create) {
		TypeCache typeCache = getOrCreateIf(descriptor, create);
		return typeCache!=null && DataTypes.isSequenceTimeType(typeCache.getDataDescriptor().getType()) ? (SequenceTypeCache)typeCache : null;
	}
	
	private LatestTypeCache getLatestTypeCache(TypeDescriptor descriptor, boolean create) {
		TypeCache typeCache = getOrCreateIf(descriptor, create);
		return typeCache!=null && DataTypes.isLatestType(typeCache.getDataDescriptor().getType()) ? (LatestTypeCache)typeCache : null;
	}
	
	/**
	 * Creates the cache if needed. The cache ignores a second listener and returns false, and that
	 * result is dropped here.
	 */
	public void liveSubscribe(TypeDescriptor descriptor, ILiveDataListener listener) {
		TypeCache typeCache = getOrCreateIf(descriptor, true);
		if (typeCache!=null) typeCache.liveSubscribe(listener);
	}
	
	/**
	 * Never creates a cache, so unsubscribing an unknown descriptor does nothing.
	 */
	public void liveUnsubscribe(TypeDescriptor descriptor) {
		TypeCache typeCache = getOrCreateIf(descriptor, false);
		if (typeCache!=null) typeCache.liveUnsubscribe();
	}

	/**
	 * Holding the lock keeps getOrCreateIf from adding a cache between the flag change and the
	 * broadcast.
	 */
	public synchronized void liveConnected() {
		online = true;
		for (TypeCache typeCache : map.values())
			typeCache.liveConnected();
	}

	public synchronized void liveDisconnected() {
		online = false;
		for (TypeCache typeCache : map.values())
			typeCache.liveDisconnected();
	}

	/**
	 * The inform methods create the cache on demand. Data for a descriptor whose cache is of
	 * another kind, or of an unknown type, is dropped.
	 */
	protected void informSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime, SequenceNumberResult intervals) {
		SequenceTypeCache typeCache = getSequenceTypeCache(descriptor, true);
		if (typeCache!=null) typeCache.informSequenceInterval(fromTime, toTime, intervals);
	}
	
	protected void informSequenceData(TypeDescriptor descriptor, SequenceDataResult data) {
		SequenceTypeCache typeCache = getSequenceTypeCache(descriptor, true);
		if (typeCache!=null) typeCache.insert(data);
	}
	
	protected void informLatestData(TypeDescriptor descriptor, LatestDataResult data) {
		LatestTypeCache typeCache = getLatestTypeCache(descriptor, true);
		if (typeCache!=null) typeCache.insert(data);
	}
	
	@Override
	public String getIdentifier() {
		return "Cache storage";
	}

	@Override
	public String getRequestStatus(boolean clear) {
		// Example: with 7 requests counted, clear=true returns "storage 7" and sets the counter to
		// 0.
		return "storage " + (clear ? requestCount.getAndSet(0) : requestCount.get());
	}

	@Override
	public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime) {
		SequenceTypeCache typeCache = getSequenceTypeCache(descriptor, false);
		if (typeCache==null) 
			return SequenceNumberResult.unknown;
		
		// Only requests that reach an existing cache are counted.
		requestCount.incrementAndGet();
		SequenceNumberResult result = typeCache.getSequenceInterval(fromTime, toTime);
		if (result.notComplete())
			logger.info("Cache miss: " + TimeUtils.formatDate(fromTime) + " <= " + descriptor + " <= " + TimeUtils.formatDate(toTime));
		
		return result;
	}

	@Override
	public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count) {
		SequenceTypeCache typeCache = getSequenceTypeCache(descriptor, false);
		if (typeCache==null) 
			return new SequenceDataResult(StoredDataResult.Code.Done);
		
		requestCount.incrementAndGet();
		SequenceDataResult result = typeCache.getCachedSequenceDataCached(intervals, max_count);
		// When a finished result covers fewer intervals than were asked for, the uncovered part is
		// logged as a miss.
		if (result.done() && !intervals.equals(result.intervals))
			logger.info("Cache miss: Sequence data " + descriptor + " " + IntIntervals.subtract(intervals, result.intervals));
		
		return result;
	}

	@Override
	public LatestDataResult getLatestData(TypeDescriptor descriptor) {
		LatestTypeCache typeCache = getLatestTypeCache(descriptor, false);
		if (typeCache==null) 
			return new LatestDataResult(null, StoredDataResult.Code.NotComplete);
		
		requestCount.incrementAndGet();
		LatestDataResult result = typeCache.getCachedLatestData();
		if (result.notComplete())
			logger.info("Cache miss: Latest data " + descriptor);
		
		return result;
	}

}
