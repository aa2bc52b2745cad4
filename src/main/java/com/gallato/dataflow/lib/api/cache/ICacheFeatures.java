package com.gallato.dataflow.lib.api.cache;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;

/**
 * Tells the cache, per descriptor, which data it keeps.
 */
public interface ICacheFeatures {

    /**
     * Whether values that come in live are kept.
     */
    boolean liveToCacheForType(TypeDescriptor descriptor);

    /**
     * Whether answers of the upstream stored provider are kept.
     */
    boolean storedToCacheForType(TypeDescriptor descriptor);
}
