package com.gallato.dataflow.lib.prov.stored.cache;

import com.gallato.dataflow.lib.api.data.DataOnlineBytes;
import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.ByteBuffer;

/**
 * Handles online messages live only; nothing of them is cached.
 */
public class OnlineTypeCache extends TypeCache {
    private static final Logger LOGGER = Logger.getLogger(OnlineTypeCache.class);
    private StoredDataProviderStorage storedDataProviderStorage;

    public OnlineTypeCache(TypeDescriptor type, ILiveDataProvider liveDataProvider,
                           StoredDataProviderStorage storedDataProviderStorage) {
        // Online data is never stored in the cache.
        super(type, liveDataProvider, false);
        this.storedDataProviderStorage = storedDataProviderStorage;
    }
    
    /**
     * Online data is not stored in the cache, so this is not supported.
     */
    @Override
    public void liveDataToCache(byte[] bytes) {
        throw new UnsupportedOperationException("Not possible.");
    }
    
    @Override
    public String toString() {
        return "Online   " + super.toString();
    }

    /**
     * Clears the cache on an online message of kind 50; any other message is
     * handled as usual.
     */
    @Override
    public void liveData(byte[] data) {
        // The message is decoded only to read its kind.
        DataOnlineBytes dataOnlineBytes = new DataOnlineBytes(ByteBuffer.wrap(data), data.length);
        DataOnlineMessage dataOnlineMessage = new DataOnlineMessage(dataOnlineBytes);
        LOGGER.debug("Received Online Message from the broker with type " + dataOnlineMessage.getKind());
        // Kind 50: clear the cache and don't pass the message on to the subscribers.
        if (DataTypes.GMS_SYSTEM_RECALCULATION_DONE == dataOnlineMessage.getKind()) {
            storedDataProviderStorage.clearCache();
            return;
        }
        super.liveData(data);
    }
}
