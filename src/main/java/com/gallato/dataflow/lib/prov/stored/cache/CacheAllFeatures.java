package com.gallato.dataflow.lib.prov.stored.cache;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.dataflow.lib.api.cache.ICacheFeatures;

/**
 * The data server's cache features: everything is kept, live and stored.
 */
public class CacheAllFeatures implements ICacheFeatures {

    @Override
    public boolean liveToCacheForType(TypeDescriptor descriptor) {
        // The descriptor is not read, so live values of every type are kept.
        return true;
    }

    @Override
    public boolean storedToCacheForType(TypeDescriptor descriptor) {
        // Likewise, stored answers for every type are kept.
        return true;
    }
}
