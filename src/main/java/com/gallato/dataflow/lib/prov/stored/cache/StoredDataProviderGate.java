/*
 * Wraps an upstream stored-data provider and forwards each query to it unchanged. Each result,
 * whatever its code, is handed to the cache storage before it is returned, so the cache learns
 * from every upstream answer. The identifier and request status are the upstream provider's own,
 * with a prefix added.
 */
package com.gallato.dataflow.lib.prov.stored.cache;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.AbstractStoreDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.util.lib.api.IntIntervals;

public class StoredDataProviderGate extends AbstractStoreDataProvider {

    private final IStoredDataProvider storedDataProvider;
    private final StoredDataProviderStorage storedDataProviderStorage;

    public StoredDataProviderGate(IStoredDataProvider storedDataProvider, StoredDataProviderStorage storedDataProviderStorage) {
        this.storedDataProvider = storedDataProvider;
        this.storedDataProviderStorage = storedDataProviderStorage;
    }

    @Override
    public String getIdentifier() {
        return "Cache gate to " + storedDataProvider.getIdentifier();
    }

    @Override
    public String getRequestStatus(boolean reset) {
        return "gate " + storedDataProvider.getRequestStatus(reset);
    }

    @Override
    public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime) {
        SequenceNumberResult result = storedDataProvider.getSequenceInterval(descriptor, fromTime, toTime);
        // The storage also gets the requested time bounds, since a completed answer lets it record
        // which parts of [fromTime, toTime] hold no data.
        storedDataProviderStorage.informSequenceInterval(descriptor, fromTime, toTime, result);
        return result;
    }

    @Override
    public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int max_count) {
        SequenceDataResult result = storedDataProvider.getSequenceData(descriptor, intervals, max_count);
        // The storage is updated before the caller sees the result, so a following cache lookup
        // can already use it.
        storedDataProviderStorage.informSequenceData(descriptor, result);
        return result;
    }

    @Override
    public LatestDataResult getLatestData(TypeDescriptor descriptor) {
        LatestDataResult result = storedDataProvider.getLatestData(descriptor);
        // Failed results are passed on as well. It is the storage's own code that decides whether
        // to keep anything.
        storedDataProviderStorage.informLatestData(descriptor, result);
        return result;
    }
}
