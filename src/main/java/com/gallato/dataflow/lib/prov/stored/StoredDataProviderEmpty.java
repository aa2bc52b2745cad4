/*
 * Holds no data: intervals are unknown, sequence data is Done with no records, and latest data is
 * NotComplete with null data.
 */
package com.gallato.dataflow.lib.prov.stored;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.AbstractStoreDataProvider;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.dataserver.StoredDataResult;
import com.gallato.util.lib.api.IntIntervals;

/**
 * a do nothing store technology
 */
public class StoredDataProviderEmpty extends AbstractStoreDataProvider
{

    public StoredDataProviderEmpty() {
    }

    @Override
    public String getIdentifier() {
        return "Empty";
    }

    @Override
    public String getRequestStatus(boolean reset) {
        return "empty";
    }

    @Override
    public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime)
    {
        return SequenceNumberResult.unknown;
    }


    @Override
    public SequenceDataResult getSequenceData(
            TypeDescriptor descriptor,
            IntIntervals intervals,
            int fetch_limit)
    {
        // Done with no records lets a nesting provider move on to its next provider.
        return new SequenceDataResult(StoredDataResult.Code.Done);
    }

    @Override
    public LatestDataResult getLatestData(TypeDescriptor descriptor)
    {
        // NotComplete rather than Done, so a nesting provider does not stop here and keeps asking
        // later providers for latest values.
        return new LatestDataResult(null, StoredDataResult.Code.NotComplete);
    }
}
