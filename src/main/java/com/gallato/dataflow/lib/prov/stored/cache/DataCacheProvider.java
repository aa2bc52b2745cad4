/*
 * Provides both stored data and live data for a cache that sits in front of an optional upstream
 * stored provider and an optional live provider. Stored queries go through storedDataProvider.
 * Live subscriptions and connection changes go to the StoredDataProviderStorage, and connection
 * changes are then passed on to outside listeners. A status line is logged when the provider is
 * built, and again after each successful five-second one-shot wait, which showStatus arms again
 * each time.
 */
package com.gallato.dataflow.lib.prov.stored.cache;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.cache.ICacheFeatures;
import com.gallato.dataflow.lib.api.live.IConnectionListener;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.live.ITimeOfServer;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.AbstractStoreDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.dataflow.lib.api.stored.StoredDataProviderNested;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class DataCacheProvider extends AbstractStoreDataProvider implements ILiveDataProvider {
    
    private static final Logger logger = Logger.getLogger(DataCacheProvider.class);
    private static final Duration statusInterval = new Duration(5, Duration.Unit.SECONDS);
    
    /**
     * Outside listeners added through addConnectionListener are kept in a plain list with no
     * locking. The same listener can be added twice, and remove drops only its first occurrence.
     */
    private final List<IConnectionListener> connectionListeners = new LinkedList<IConnectionListener>();
    private final IOService service;
    private final StoredDataProviderStorage storedDataProviderStorage;
    private final ILiveDataProvider liveProvider;
    private final IStoredDataProvider storedDataProvider;
    
    /**
     * Receives the live provider's connection events. The storage is told about a connect or
     * disconnect before any outside listener runs. A connect error is only passed on to outside
     * listeners and is not sent to the storage.
     */
    private final IConnectionListener connectionListener = new IConnectionListener() {
        @Override
        public void connected() {
            storedDataProviderStorage.liveConnected();
            for (IConnectionListener listener : connectionListeners) {
                listener.connected();
            }
        }
        
        @Override
        public void disconnected() {
            storedDataProviderStorage.liveDisconnected();
            for (IConnectionListener listener : connectionListeners) {
                listener.disconnected();
            }
        }
        
        @Override
        public void connectError(String msg) {
            for (IConnectionListener listener : connectionListeners) {
                listener.connectError(msg);
            }
        }
    };
    
    /**
     * Runs when the status wait ends. Only an OK code calls showStatus, and showStatus is what
     * schedules the next wait, so any other code ends the periodic logging for good.
     */
    private final IHandleTimeout handleTimeout = new IHandleTimeout() {
        @Override
        public void handle_timeout(IOMessageCode error) {
            if (error.isOK()) {
                showStatus();
            }
        }
    };
    
    public DataCacheProvider(IOService service, ILiveDataProvider liveProvider, IStoredDataProvider storedDataProvider, ICacheFeatures features, File cachePath, int cacheMaxMemNodes, int cacheMaxNodeSize) {
        this.service = service;
        this.storedDataProviderStorage = new StoredDataProviderStorage(service, liveProvider, features, cachePath, cacheMaxMemNodes, cacheMaxNodeSize);
        this.liveProvider = liveProvider;
        // With no upstream provider, every stored query is answered from the storage alone.
        // Otherwise the storage is nested with a gate, so results fetched from the upstream
        // provider are also fed back into the storage.
        this.storedDataProvider = (storedDataProvider == null) ? storedDataProviderStorage : new StoredDataProviderNested(storedDataProviderStorage, new StoredDataProviderGate(storedDataProvider, storedDataProviderStorage)  );
        // The live provider may be null. In that case no connection events ever reach the storage
        // or the outside listeners, although the storage was still built with the null value.
        if (liveProvider != null) {
            liveProvider.addConnectionListener(connectionListener);
        }
        // Logs the first status line at once and arms the first five-second wait.
        showStatus();
    }
    
    private void showStatus() {
        logger.info("Status\n| Requests " + getRequestStatus(false) + storedDataProviderStorage.getStatusString());
        Asio.waitFromNowOnce(service, DataCacheProvider.statusInterval, handleTimeout);
    }
    
    @Override
    public String getIdentifier() {
        String lds = liveProvider != null ? liveProvider.getIdentifier() : "No LDS";
        String sdp = storedDataProvider != null ? storedDataProvider.getIdentifier() : "No SDP";
        return "Cache " + lds + " | " + sdp;
    }
    
    @Override
    public void getTimeOfServer(ITimeOfServer itimeOfServer) {
        // Reports the local UTC clock with 0 as the second argument, rather than asking the live
        // provider.
        itimeOfServer.gotTimeOfServer(TimeUtils.getUTCTime(), 0);
    }
    
    @Override
    public void addConnectionListener(IConnectionListener listener) {
        connectionListeners.add(listener);
    }
    
    @Override
    public void removeConnectionListener(IConnectionListener listener) {
        connectionListeners.remove(listener);
    }
    
    @Override
    public void subscribe(TypeDescriptor desc, ILiveDataListener listener) {
        storedDataProviderStorage.liveSubscribe(desc, listener);
    }
    
    @Override
    public void unsubscribe(TypeDescriptor desc, ILiveDataListener listener) {
        // Only the descriptor reaches the storage; the listener argument is not passed on.
        storedDataProviderStorage.liveUnsubscribe(desc);
    }
    
    @Override
    public String getRequestStatus(boolean reset) {
        // The reset flag is passed down. showStatus always passes false, so periodic logging never
        // resets the nested counters.
        return "cache " + storedDataProvider.getRequestStatus(reset);
    }
    
    @Override
    public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime) {
        return storedDataProvider.getSequenceInterval(descriptor, fromTime, toTime);
    }
    
    @Override
    public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count) {
        return storedDataProvider.getSequenceData(descriptor, intervals, max_count);
    }
    
    @Override
    public LatestDataResult getLatestData(TypeDescriptor descriptor) {
        return storedDataProvider.getLatestData(descriptor);
    }
    
    @Override
    public boolean isLiveConnected() {
        // If cache, we think we are always live connected.
        return true;
    }
}
