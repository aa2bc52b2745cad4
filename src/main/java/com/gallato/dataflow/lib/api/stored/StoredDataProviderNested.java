/*
 * Answers each query by asking a fixed list of other stored data providers in order. All three
 * query methods bump one shared request counter. Sequence intervals stop at the first provider
 * that reports done, and the partial answers before it are merged. Sequence data comes from the
 * first provider that returns any records. Latest values from all providers are merged into one
 * map keyed by UUID, unless one provider reports done first.
 */
package com.gallato.dataflow.lib.api.stored;

import com.gallato.data.lib.api.dataserver.latest.DataLatestBytes;
import com.gallato.data.lib.api.dataserver.StoredDataResult;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of {@link IStoredDataProvider} that queries a list of other stored data providers in order.
 */
public class StoredDataProviderNested extends AbstractStoreDataProvider {

    private static final Logger logger = Logger.getLogger(StoredDataProviderNested.class);

    /**
     * Set once in the constructor; every query walks it from first to last, so order decides which
     * provider answers first.
     */
    private final List<IStoredDataProvider> providers = new ArrayList<IStoredDataProvider>();
    /**
     * Counts calls to this provider, not calls forwarded to the nested ones.
     */
    private final AtomicInteger requestCount = new AtomicInteger();

    public StoredDataProviderNested(IStoredDataProvider... providers) {
        this.providers.addAll(Arrays.asList(providers));
    }

    @Override
    public String getIdentifier() {
        // For children identified "A" and "B" this yields "Nested [A, B]"; with no children it
        // yields "Nested []".
        String ret = "Nested [";
        boolean first = true;
        for (IStoredDataProvider sdp : this.providers) {
            if (first) {
                first = false;
            } else {
                ret += ", ";
            }
            ret += sdp.getIdentifier();
        }
        return ret + "]";
    }

    @Override
    public String getRequestStatus(boolean reset) {
        // With reset true, this counter is read and zeroed, and reset is passed to each child so
        // they are zeroed too, giving e.g. "nested 3 [x, y]".
        String ret = "nested " + (reset ? requestCount.getAndSet(0) : requestCount.get()) + " [";
        boolean first = true;
        for (IStoredDataProvider sdp : this.providers) {
            if (first) {
                first = false;
            } else {
                ret += ", ";
            }
            ret += sdp.getRequestStatus(reset);
        }
        return ret + "]";
    }

    @Override
    public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime) {
        requestCount.incrementAndGet();
        SequenceNumberResult best = SequenceNumberResult.unknown;
        for (IStoredDataProvider provider : providers) {
            // A child whose identifier is exactly "Cache storage" is never asked for sequence
            // intervals.
            if (provider.getIdentifier().equals("Cache storage")) {
                continue;
            }
            logger.debug("Request from " + provider.getIdentifier() + ": " + TimeUtils.formatDate(fromTime)
                    + " <= data <= " + TimeUtils.formatDate(toTime));
            SequenceNumberResult upd = provider.getSequenceInterval(descriptor, fromTime, toTime);
            // A done result ends the search at once, so later providers are not asked.
            if (upd.done()) {
                return upd;
            }
            // Results that are not done are folded together by SequenceNumberResult.update,
            // starting from unknown; with no children asked, unknown is returned.
            best = SequenceNumberResult.update(best, upd);
        }
        return best;
    }

    @Override
    public SequenceDataResult getSequenceData(
        TypeDescriptor descriptor, IntIntervals intervals, int limit)
    {
        // These cases return Done without asking anyone and without counting a request.
        if (intervals.isEmpty() || limit <= 0 || providers.isEmpty()) {
            return new SequenceDataResult(StoredDataResult.Code.Done);
        }
        requestCount.incrementAndGet();
        boolean someError = false;
        for (IStoredDataProvider provider : providers) {
            logger.debug("Request from " + provider.getIdentifier() + ": " + intervals + " max " + limit);
            SequenceDataResult res = provider.getSequenceData(descriptor, intervals, limit);
            // A failing provider is skipped so later ones can still answer.
            if (res.error()) {
                someError = true;
                continue;
            }
            // Only the first provider with records answers. The code is chosen by what is left:
            // asking for 1..10 when it covers 1..4 leaves 5..10, so NotComplete is returned and
            // the caller must ask again for the rest.
            if (!res.data.isEmpty()) {
                intervals = IntIntervals.subtract(intervals, res.intervals);
                return new SequenceDataResult(res.data, res.intervals,
                    intervals.isEmpty() ? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete);
            }
        }
        // No provider had records: Error if any of them failed, otherwise Done.
        return new SequenceDataResult(someError ? StoredDataResult.Code.Error : StoredDataResult.Code.Done);
    }

    @Override
    public LatestDataResult getLatestData(TypeDescriptor descriptor)
    {
        requestCount.incrementAndGet();
        boolean someError = false;
        Map<UUID, DataLatestBytes> map = new HashMap<UUID, DataLatestBytes>();
        for (IStoredDataProvider provider : providers) {
            LatestDataResult res = provider.getLatestData(descriptor);
            // A done result is returned as is, and values merged from earlier providers are
            // dropped.
            if (res.done()) {
                return res;
            }
            if (res.error()) {
                someError = true;
                continue;
            }
            // Merges this provider's values into the map, keyed by UUID.
            LatestDataResult.updateMap(map, res.data);
        }
        // Error only when some provider failed and nothing was merged; otherwise NotComplete with
        // the merged values, which may be empty.
        if (someError && map.isEmpty()) {
            return new LatestDataResult(null, StoredDataResult.Code.Error);
        } else {
            return new LatestDataResult(map.values(), StoredDataResult.Code.NotComplete);
        }
    }
}
