/*
 * Caches sequence-numbered, timestamped records of one type in an ISeqTimeDataTable. It also
 * tracks what is known about them: available holds the sequence numbers covered, timesWithData the
 * time ranges covered by cached records, and timesWithNoData the ranges known to hold nothing.
 * Live records extend these sets from the last live sequence. Stored results add to them through
 * insert and informSequenceInterval. getSequenceInterval and getCachedSequenceDataCached answer
 * from the table and these sets. All of this state is guarded by the instance lock.
 */
package com.gallato.dataflow.lib.prov.stored.cache;

import com.gallato.data.lib.api.dataserver.sequence.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.dataserver.StoredDataResult;
import com.gallato.util.lib.api.IntInterval;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.LongInterval;
import com.gallato.util.lib.api.LongIntervals;
import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.seqtimedatatable.DataItem;
import com.gallato.util.lib.api.seqtimedatatable.ISeqTimeDataTable;
import com.gallato.util.lib.api.seqtimedatatable.SeqTimeDataTableException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SequenceTypeCache extends TypeCache {

    private final static Logger logger = Logger.getLogger(SequenceTypeCache.class);

    private final boolean storedToCache;
    private final ISeqTimeDataTable sequenceTimeDataTable;

    // Database variables
    private IntIntervals available = IntIntervals.empty;
    /**
     * Each addition to one of the two time sets is subtracted from the other, or from the new
     * range first, so the sets stay disjoint.
     */
    private LongIntervals timesWithData = LongIntervals.empty;
    private LongIntervals timesWithNoData = LongIntervals.empty;
    /**
     * Integer.MAX_VALUE means no live record has been seen since start, disconnect or cleanup.
     * latestLiveTime is only read while a real sequence is stored here.
     */
    private int latestLiveSeq = Integer.MAX_VALUE;
    private long latestLiveTime;

    public SequenceTypeCache(TypeDescriptor dataDescriptor, ILiveDataProvider liveProvider, ISeqTimeDataTable sequenceTimeDataTable, boolean liveToCache, boolean storedToCache) {
        super(dataDescriptor, liveProvider, liveToCache);
        this.storedToCache = storedToCache;
        this.sequenceTimeDataTable = sequenceTimeDataTable;
    }

    /**
     * Insert the data in the cache.
     */
    @Override
    public void liveDataToCache(byte[] bytes) {
        // Store fully.
        DataSequenceTimeBytes d = new DataSequenceTimeBytes(ByteBuffer.wrap(bytes), bytes.length);
        try {
            // The sequence is narrowed to int.
            int seq = (int) d.getSequence();
            long timestamp = d.getTime();

            synchronized (this) {
                // A sequence equal to or below the last live one is dropped with a warning. For
                // example, with latest 10, an incoming 10 or 9 is not stored.
                if (latestLiveSeq != Integer.MAX_VALUE && seq <= latestLiveSeq) {
                    logger.warn("Decreasing sequence number for " + getDataDescriptor() + ": " + seq);
                } else {
                    sequenceTimeDataTable.insert(new DataItem(seq, timestamp, d.getBytes()));
                    IntIntervals newSeqs;
                    LongIntervals newTimes;
                    // The first live record after a reset covers only its own sequence and time.
                    // Later records cover the gap back to the previous record. For example, latest
                    // 10 at t=1000 followed by 13 at t=1500 adds sequences 11..13 and times
                    // 1001..1500.
                    if (latestLiveSeq == Integer.MAX_VALUE) {
                        newSeqs = new IntIntervals(seq, seq);
                        newTimes = new LongIntervals(timestamp, timestamp);
                    } else {
                        newSeqs = new IntIntervals(latestLiveSeq + 1, seq);
                        newTimes = new LongIntervals(latestLiveTime + 1, timestamp);
                    }
                    available = IntIntervals.union(available, newSeqs);
                    timesWithData = LongIntervals.union(timesWithData, newTimes);
                    timesWithNoData = LongIntervals.subtract(timesWithNoData, newTimes);
                    latestLiveSeq = seq;
                    latestLiveTime = timestamp;
                }
            }
        } catch (SeqTimeDataTableException ex) {
            logger.warn("liveDataToCache", ex);
        }
    }

    @Override
    public synchronized void liveDisconnected() {
        super.liveDisconnected();
        // The next live record starts a new run instead of bridging the gap across the disconnect.
        // latestLiveTime is left as it is but is unused while the sentinel is set.
        latestLiveSeq = Integer.MAX_VALUE;
    }

    /**
     * Tracks the smallest and largest timestamps added. The else-if is enough because from never
     * exceeds to.
     */
    private static class TimeSpan {

        private long from;
        private long to;

        public TimeSpan(long first) {
            this.to = first;
            this.from = first;
        }

        public void add(long v) {
            if (v < from) {
                from = v;
            } else if (v > to) {
                to = v;
            }
        }
    }

    private static LongIntervals timeSpansToLongIntervals(Collection<TimeSpan> timeSpans) {
        LongIntervals ints = LongIntervals.empty;
        for (TimeSpan ts : timeSpans) {
            ints = LongIntervals.union(ints, new LongIntervals(ts.from, ts.to));
        }
        return ints;
    }

    /**
     * Insert the data in the cache.
     */
    protected void insert(SequenceDataResult data) {
        // Activity is marked even when nothing is stored.
        markDataActivity();
        if (storedToCache && !data.error()) {
            try {
                synchronized (this) {
                    // Collect the time span covered by the data of each requested sequence interval.
                    Map<IntInterval, TimeSpan> timeLimits = new HashMap<IntInterval, TimeSpan>();
                    for (DataSequenceTimeBytes d : data.data) {
                        int seq = (int) d.getSequence();
                        long timestamp = d.getTime();
                        sequenceTimeDataTable.insert(new DataItem(seq, timestamp, d.getBytes()));
                        // Finds the requested interval that holds this sequence. A record outside
                        // every requested interval is still put in the table, but its time is not
                        // counted as covered.
                        IntInterval key = data.intervals.enclosing(seq);
                        if (key != null) {
                            TimeSpan timespanForInterval = timeLimits.get(key);
                            if (timespanForInterval == null) {
                                timeLimits.put(key, new TimeSpan(timestamp));
                            } else {
                                timespanForInterval.add(timestamp);
                            }
                        } else {
                            logger.warn("Corrupt SequenceDataResult " + data);
                        }
                    }
                    // Whole requested intervals become available, including parts that returned no
                    // records. The time covered is only first-to-last timestamp per interval. For
                    // example, interval [5,9] with records at t=200 and t=260 adds [200,260].
                    available = IntIntervals.union(available, data.intervals);
                    LongIntervals newTimes = timeSpansToLongIntervals(timeLimits.values());
                    timesWithData = LongIntervals.union(timesWithData, newTimes);
                    timesWithNoData = LongIntervals.subtract(timesWithNoData, newTimes);
                }
            } catch (SeqTimeDataTableException ex) {
                logger.warn("insert", ex);
            }
        }
    }

    protected void informSequenceInterval(long fromTime, long toTime, SequenceNumberResult data) {
        markDataActivity();
        // Only completed results teach anything about empty time.
        if (storedToCache && data.done()) {
            synchronized (this) {
                LongIntervals none;
                // An empty sequence interval means the whole [fromTime, toTime] holds no data.
                if (data.sequenceInterval.isEmpty()) {
                    none = new LongIntervals(fromTime, toTime);
                } else {
                    // The time before the first found record is empty. The part after the last
                    // record is added only if cached data already reaches past toTime. For
                    // example, from=0, to=100, found times 20..80 and cached data up to 150 give
                    // [0,19] and [81,100].
                    none = new LongIntervals(fromTime, data.timeInterval.getFirst() - 1);
                    if (!timesWithData.isEmpty() && timesWithData.peekTail().getLast() > toTime) {
                        none = LongIntervals.union(none, new LongIntervals(data.timeInterval.getLast() + 1, toTime));
                    }
                }
                // Known data is removed so that the two time sets stay disjoint.
                none = LongIntervals.subtract(none, timesWithData);
                timesWithNoData = LongIntervals.union(timesWithNoData, none);
            }
        }
    }

    /**
     * False if either value lies in no interval.
     */
    private boolean inSameLongInterval(LongIntervals lis, long v1, long v2) {
        LongInterval li1 = lis.enclosing(v1);
        LongInterval li2 = lis.enclosing(v2);
        return li1 != null && li2 != null && li1.equals(li2);
    }

    /**
     * A time inside a known-empty range is moved to that range's end. An end of Long.MAX_VALUE
     * means nothing lies after, so the result is null. The flag tests the moved time against
     * timesWithData.
     */
    private Pair<DataItem, Boolean> findFromItem(long time) throws SeqTimeDataTableException {
        LongInterval encl = timesWithNoData.enclosing(time);
        if (encl != null) {
            time = encl.getLast();
            if (time == Long.MAX_VALUE) {
                return null;
            }
        }
        DataItem item = sequenceTimeDataTable.findFirstNotBefore(time);
        return item == null ? null : Pair.make(item, timesWithData.contains(time));
    }

    private Pair<DataItem, Boolean> findToItem(long time) throws SeqTimeDataTableException {
        // Past the last live time, the latest live record answers directly with null bytes and
        // counts as covered, without consulting the table.
        if (latestLiveSeq != Integer.MAX_VALUE && time > latestLiveTime) {
            return Pair.make(new DataItem(latestLiveSeq, latestLiveTime, null), true);
        }
        // The mirror of findFromItem: the time moves to the start of the empty range, and a start
        // of Long.MIN_VALUE means nothing lies before.
        LongInterval encl = timesWithNoData.enclosing(time);
        if (encl != null) {
            time = encl.getFirst();
            if (time == Long.MIN_VALUE) {
                return null;
            }
        }
        DataItem item = sequenceTimeDataTable.findLastNotAfter(time);
        return item == null ? null : Pair.make(item, timesWithData.contains(time));
    }

    public SequenceNumberResult getSequenceInterval(long fromTime, long toTime) {
        markDataActivity();
        try {
            synchronized (this) {
                // For example, with empty range [100,200], a request for 120..180 is answered
                // empty without looking at the table.
                if (fromTime > toTime || inSameLongInterval(timesWithNoData, fromTime, toTime)) {
                    return SequenceNumberResult.empty;
                }
                Pair<DataItem, Boolean> fromResult = findFromItem(fromTime);
                if (fromResult == null) {
                    return SequenceNumberResult.unknown;
                }
                Pair<DataItem, Boolean> toResult = findToItem(toTime);
                if (toResult == null) {
                    return SequenceNumberResult.unknown;
                }
                // Done only when both ends lie in covered time.
                StoredDataResult.Code code = (fromResult.second() && toResult.second()) ? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete;
                return SequenceNumberResult.make(code, fromResult.first().getSequence(), fromResult.first().getTime(), toResult.first().getSequence(), toResult.first().getTime());
            }
        } catch (SeqTimeDataTableException ex) {
            logger.warn("getSequenceInterval", ex);
            return SequenceNumberResult.error;
        }
    }

    public synchronized SequenceDataResult getCachedSequenceDataCached(IntIntervals intervals, int max_count) {
        // Only sequences known to be available are looked up. If none remain, or max_count is zero
        // or less, an empty Done result is returned.
        intervals = IntIntervals.intersection(intervals, available);
        if (intervals.isEmpty() || max_count <= 0) {
            return new SequenceDataResult(StoredDataResult.Code.Done);
        }
        markDataActivity();
        try {
            // We fetch the first interval only.
            IntInterval head = intervals.peekHead();
            List<DataItem> items = sequenceTimeDataTable.find(head.getFirst(), head.getLast(), max_count);
            // The list can be empty whereas the interval of sequence numbers is not.
            if (items == null || items.isEmpty()) {
                // The head interval is reported as received even with no records, so the caller
                // can move past it. The result is Done if no other interval is left.
                IntIntervals received = new IntIntervals(head);
                intervals = IntIntervals.subtract(intervals, received);
                return new SequenceDataResult(null, received, intervals.isEmpty() ? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete);
            } else {
                // Now we know we have at least one item.
                List<DataSequenceTimeBytes> data = new ArrayList<DataSequenceTimeBytes>(items.size());
                for (DataItem item : items) {
                    data.add(new DataSequenceTimeBytes(item.getSequence(), item.getTime(), item.getBytes()));
                }
                // Received runs from the head's first sequence to the last returned one, and the
                // code is always NotComplete. For example, head [10,50] with max_count 3 returning
                // 10, 12, 13 gives [10,13].
                int last = (int) data.get(data.size() - 1).getSequence();
                IntIntervals received = new IntIntervals(head.getFirst(), last);
                return new SequenceDataResult(data, received, StoredDataResult.Code.NotComplete);
            }
        } catch (SeqTimeDataTableException ex) {
            logger.warn("getSequenceData", ex);
            return new SequenceDataResult(StoredDataResult.Code.Error);
        }
    }

    @Override
    public synchronized void cleanup() {
        try {
            // A table failure is logged, and what is known covered is reset anyway.
            sequenceTimeDataTable.clear();
        } catch (SeqTimeDataTableException ex) {
            logger.warn("cleanup", ex);
        }
        available = IntIntervals.empty;
        timesWithData = LongIntervals.empty;
        timesWithNoData = LongIntervals.empty;
        // latestLiveTime is not reset; the sentinel makes it unused.
        latestLiveSeq = Integer.MAX_VALUE;
    }

    private static String intToString(int v) {
        return v == Integer.MAX_VALUE ? "?" : Integer.toString(v);
    }

    private static String timeToString(long v) {
        return v == Long.MIN_VALUE ? "-inf" : (v == Long.MAX_VALUE ? "inf" : TimeUtils.formatDate(v));
    }

    private static String timeIntervalToString(LongInterval li) {
        return "[" + timeToString(li.getFirst()) + ", " + timeToString(li.getLast()) + "]";
    }

    private static String timeIntervalsToString(LongIntervals timeints) {
        // Builds text such as "[a, b] [c, d]", with -inf and inf for unbounded ends.
        String res = new String();
        while (!timeints.isEmpty()) {
            LongInterval li = timeints.peekHead();
            timeints = LongIntervals.subtract(timeints, new LongIntervals(li));
            if (!res.isEmpty()) {
                res = res + " ";
            }
            res = res + timeIntervalToString(li);
        }
        return res;
    }

    @Override
    public synchronized String toString() {
        return "Sequence " + super.toString() + " latest:" + intToString(latestLiveSeq) + " available: " + available + " " + timeIntervalsToString(timesWithData) + " void: " + timeIntervalsToString(timesWithNoData);
    }
}
