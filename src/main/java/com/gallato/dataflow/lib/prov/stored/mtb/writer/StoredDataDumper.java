/*
 * Dumps stored data from a provider to a file of blocks: each requested sequence-time type gets a
 * SequenceFetcher and each latest type a LatestFetcher, and each fetcher runs on a cached thread
 * pool. Each fetcher turns the provider's callback API into blocking calls by waiting on a
 * CountDownLatch. It then writes the returned records as blocks through one shared output stream.
 * A counter of open fetches, guarded by the instance lock, keeps the IO service alive through a
 * keep-running timer. When the last fetch ends, the timer is cancelled and the provider closed.
 */
package com.gallato.dataflow.lib.prov.stored.mtb.writer;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.Timer;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.latest.DataLatestBytes;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.sequence.DataSequenceTimeBytes;
import com.gallato.data.lib.api.dataserver.sequence.IDataSequenceTime;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.Block;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.BlockIO;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.LatestDataBlock;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.SequenceDataBlock;
import com.gallato.datatypes.lib.api.DataTypes;
import com.gallato.util.lib.api.IntInterval;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StoredDataDumper {

    private static final Logger LOGGER = Logger.getLogger(StoredDataDumper.class);
    /**
     * Passed as the batch size on every getSequenceData request, so one sequence range may take
     * several requests to fetch.
     */
    private final int fetchBatchSize;
    private final IOService service;
    /**
     * A cached pool starts a thread whenever none is idle, so fetchers that block on their latches
     * do not hold up one another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Null when no destination path is given; blocks are then fetched and logged but not written.
     * Also serves as the lock that keeps concurrent block writes apart.
     */
    private final DataOutputStream output;
    private final IStoredDataProvider provider;
    /**
     * Holds the IO service open while fetches are outstanding; cancelled in fetchStop once count
     * drops to zero.
     */
    private final Timer keepRunningTimer;
    /**
     * Outstanding fetches plus setup's own hold; read and changed only inside the synchronized
     * fetchStart and fetchStop.
     */
    private int count = 0;

    private StoredDataDumper(IStoredDataProvider sdp, IOService service, String dst, int batchSize) throws FileNotFoundException {
        this.service = service;
        keepRunningTimer = Asio.keepRunning(service);
        // FileOutputStream creates or truncates the file; a path that cannot be opened throws
        // FileNotFoundException, which start logs.
        output = (dst != null) ? new DataOutputStream(new FileOutputStream(dst)) : null;
        this.provider = sdp;
        this.fetchBatchSize = batchSize;
    }

    private synchronized void fetchStart() {
        count = count + 1;
    }

    private synchronized void fetchStop() {
        count = count - 1;
        // Reached when the last outstanding fetch ends, or at setup's own stop if no fetcher was
        // scheduled; the provider is closed here, so no fetch may start after this point.
        if (count <= 0) {
            Asio.cancelTimer(service, keepRunningTimer);
            provider.close();
        }
    }

    /**
     * Groups records by the sequence intervals the provider reported as covered, so that each
     * interval becomes its own block. Records go into a TreeSet ordered by sequence, and each
     * interval maps to a subSet running from a sentinel at its first number up to, but excluding,
     * a sentinel at last + 1. For cover {[5,9],[20,22]} the map holds [5,9] with records 5 to 9
     * and [20,22] with 20 to 22. Records outside every interval are dropped, and records the
     * comparator deems equal are kept once.
     */
    private static Map<IntInterval, Collection<DataSequenceTimeBytes>> splitSequenceCollection(Collection<DataSequenceTimeBytes> data, IntIntervals cover) {
        Map<IntInterval, Collection<DataSequenceTimeBytes>> map = new HashMap<>();
        SortedSet<DataSequenceTimeBytes> set = new TreeSet<>(IDataSequenceTime.sequenceComparator);
        set.addAll(data);
        while (!cover.isEmpty()) {
            IntInterval s = cover.peekHead();
            // Removing the head on each pass shrinks cover until it is empty, which ends the loop.
            cover = IntIntervals.subtract(cover, new IntIntervals(s));
            long from = s.getFirst();
            long to = s.getLast();
            DataSequenceTimeBytes fromElement = new DataSequenceTimeBytes(from, 0, null);
            // to + 1 lets the exclusive upper bound of subSet still include the interval's last
            // number.
            DataSequenceTimeBytes toElement = new DataSequenceTimeBytes(to + 1, 0, null);
            // subSet returns a view backed by the sorted set, not a copy.
            map.put(s, set.subSet(fromElement, toElement));
        }
        // HashMap keeps no order, so the blocks for one reply's intervals are written in no set
        // order.
        return map;
    }

    private void writeBlock(Block block) throws IOException {
        if (output != null) {
            // Fetchers write from several pool threads; locking the stream keeps each block's
            // bytes contiguous in the file.
            synchronized (output) {
                BlockIO.writeBlock(output, block);
            }
        }
    }

    private static String formatTime(long time) {
        return TimeUtils.formatDate(time);
    }

    /**
     * Fetches one sequence-time type in two blocking steps: first the sequence-number range for
     * its time window, then the records in that range batch by batch, with each batch written out
     * as blocks.
     */
    private class SequenceFetcher implements Runnable {

        private final FilteredTypeDescriptor descriptor;
        private final long fromTime;
        private final long toTime;
        private IntIntervals wanted;
        private SequenceNumberResult sequenceNumberResult;
        private SequenceDataResult sequenceDataResult;

        public SequenceFetcher(FilteredTypeDescriptor descriptor) {
            this.descriptor = descriptor;
            // A non-positive bound means unbounded: from falls back to 0 and to falls back to
            // TimeUtils.maxMySqlTimestamp.
            this.fromTime = (descriptor.getFrom() > 0) ? descriptor.getFrom() : 0;
            this.toTime = (descriptor.getTo() > 0) ? descriptor.getTo() : TimeUtils.maxMySqlTimestamp;
            // Registering when made, before setup hands it to the executor, keeps the provider
            // open until this fetch ends, whether it succeeds or fails.
            fetchStart();
        }

        /**
         * Writes one SequenceDataBlock per covered interval; a failed write is logged and the
         * remaining intervals are still written.
         */
        private void gotData(Collection<DataSequenceTimeBytes> data, IntIntervals cover) {
            LOGGER.debug("Got " + descriptor);

            Map<IntInterval, Collection<DataSequenceTimeBytes>> map = splitSequenceCollection(data, cover);

            for (Map.Entry<IntInterval, Collection<DataSequenceTimeBytes>> p : map.entrySet()) {
                int first = p.getKey().getFirst();
                int last = p.getKey().getLast();
                Collection<DataSequenceTimeBytes> dataList = p.getValue();

                SequenceDataBlock block = new SequenceDataBlock(descriptor, first, last, dataList);

                LOGGER.debug("Output sequence " + descriptor);
                LOGGER.debug("> First " + first + ", last " + last + ", records " + ((dataList == null) ? 0 : dataList.size()));
                LOGGER.debug("> Earliest " + formatTime(block.getEarliest()) + ", latest " + formatTime(block.getLatest()));

                try {
                    writeBlock(block);
                } catch (IOException ex) {
                    LOGGER.warn("Error writing block", ex);
                }
            }
        }

        /**
         * Sets wanted to the provider's sequence interval between fromTime and toTime; returns
         * false when the callback reports an error or no result arrived.
         */
        private boolean getSequenceInterval() {
            final CountDownLatch lock = new CountDownLatch(1);
            sequenceNumberResult = null;
            provider.getSequenceInterval(descriptor, fromTime, toTime, (SequenceNumberResult result) -> {
                sequenceNumberResult = result;
                lock.countDown();
            });
            try {
                // Blocks this pool thread until the provider's callback runs; the countDown/await
                // pair makes the field set in the callback visible here. An interrupt, as from
                // shutdownNow, is logged and leaves the result null.
                lock.await();
            } catch (InterruptedException e) {
                LOGGER.error("Error waiting for the latest data", e);
            }
            if (sequenceNumberResult != null) {
                if (sequenceNumberResult.error()) {
                    return false;
                }
                wanted = new IntIntervals(sequenceNumberResult.sequenceInterval);
                return true;
            }
            return false;
        }

        /**
         * Requests the wanted sequence numbers in batches of fetchBatchSize and writes each reply
         * before asking again. Each reply's intervals are removed from wanted, so the next request
         * asks only for what is missing: wanted [1,1000] with a reply covering [1,250] leaves
         * [251,1000]. Returns false on an error or a missing reply, with earlier batches already
         * written.
         */
        private boolean getData() {

            do {
                final CountDownLatch lock = new CountDownLatch(1);
                sequenceDataResult = null;
                provider.getSequenceData(descriptor, wanted, null, fetchBatchSize, descriptor.getObjectIds(), (SequenceDataResult result) -> {
                    sequenceDataResult = result;
                    lock.countDown();
                });
                try {
                    lock.await();
                } catch (InterruptedException e) {
                    LOGGER.error("Error waiting for the latest data", e);
                }

                // Null means no result was delivered, for instance when the wait was interrupted.
                if (sequenceDataResult == null || sequenceDataResult.error()) {
                    return false;
                }

                gotData(sequenceDataResult.data, sequenceDataResult.intervals);

                wanted = IntIntervals.subtract(wanted, sequenceDataResult.intervals);
            } while (sequenceDataResult.done() == false && !wanted.isEmpty());

            return true;
        }
        
        @Override
        public void run() {
            // Data is fetched only after the interval lookup succeeds. fetchStop runs on both
            // paths, so a failed fetch still releases its hold on the service.
            if (!getSequenceInterval() || !getData()) {
                LOGGER.warn("Error fetching sequence data for " + descriptor);
            }
            fetchStop();
        }
    }

    /**
     * Fetches the latest records for one type in a single blocking request and writes them as one
     * LatestDataBlock.
     */
    private class LatestFetcher implements Runnable {

        private final FilteredTypeDescriptor descriptor;
        private LatestDataResult latestDataResult;

        public LatestFetcher(FilteredTypeDescriptor descriptor) {
            this.descriptor = descriptor;
            fetchStart();
        }

        private void gotData(Collection<DataLatestBytes> data) {
            LOGGER.debug("Got latest data: " + data.size());

            LatestDataBlock block = new LatestDataBlock(descriptor, data);
            LOGGER.debug("Output latest " + descriptor);
            LOGGER.debug("> Records " + ((data == null) ? 0 : data.size()));
            try {
                writeBlock(block);
            } catch (IOException ex) {
                LOGGER.warn("Error writing block", ex);
            }
        }

        @Override
        public void run() {
            final CountDownLatch lock = new CountDownLatch(1);
            latestDataResult = null;
            // Same latch handshake as in SequenceFetcher: the callback stores the result and
            // releases this thread.
            provider.getLatestData(descriptor, descriptor.getObjectIds(), (LatestDataResult result) -> {
                latestDataResult = result;
                lock.countDown();
            });
            try {
                lock.await();
            } catch (InterruptedException e) {
                LOGGER.error("Error waiting for the latest data", e);
            }
            if (latestDataResult != null && !latestDataResult.error()) {
                gotData(latestDataResult.data);
            } else {
                LOGGER.warn("Error fetching latest data for " + descriptor);
            }
            // Called whether or not the fetch succeeded, balancing the fetchStart in the
            // constructor.
            fetchStop();
        }
    }

    private static TypeDescriptor getRestrictTD(List<FilteredTypeDescriptor> tds) {

        TypeDescriptor restrict_td = null;

        for (TypeDescriptor td : tds) {
            if (td.getType() == 36 && td.hasRace()) {
                if (restrict_td != null) {
                    LOGGER.error("Multiple restrictor candidates");
                    return null;
                }
                restrict_td = td;
            }
        }

        if (restrict_td == null) {
            LOGGER.error("No restrictor available");
        }

        return restrict_td;
    }

    /**
     * Starts one fetcher per requested type; descriptors that are neither sequence-time nor latest
     * types are skipped.
     */
    private void setup(List<FilteredTypeDescriptor> tds) throws InterruptedException {

        TypeDescriptor restrict_td = null;

        // Holding a count while scheduling stops a fetcher that ends before the next one is
        // created from bringing count to zero and closing the provider early. The matching
        // fetchStop below closes everything at once if no fetcher was started.
        fetchStart();

        if (restrict_td != null) {

            executor.execute(new LatestFetcher((FilteredTypeDescriptor) restrict_td));

            for (FilteredTypeDescriptor td : tds) {
                if (td != restrict_td && DataTypes.isLatestType(td.getType())) {
                    executor.execute(new LatestFetcher(td));
                }
            }

        } else {

            for (FilteredTypeDescriptor td : tds) {
                int type = td.getType();
                // A type that passes both checks is fetched only as a sequence, because this check
                // comes first.
                if (DataTypes.isSequenceTimeType(type)) {
                    executor.execute(new SequenceFetcher(td));
                } else if (DataTypes.isLatestType(type)) {
                    executor.execute(new LatestFetcher(td));
                }
            }
        }

        fetchStop();
    }

    /**
     * Blocks this thread on the IO service loop. Once it returns, shutdownNow interrupts any
     * fetcher still waiting on a latch, which then logs and finishes, and the service is
     * cancelled.
     */
    private void run() {
        Asio.runIOService(service, LOGGER);
        executor.shutdownNow();
        service.cancel();
    }

    /**
     * Runs the whole dump on the calling thread and returns when it is over. Any exception from
     * opening the file, scheduling or running is logged rather than thrown, and an opened output
     * file is closed in every case.
     */
    public static void start(IStoredDataProvider sdp, IOService service, String dst, List<FilteredTypeDescriptor> tds, int batchSize) {
        if (service == null) {
            // Without a supplied service, a private one is created for this dump.
            service = new IOService();
        }
        StoredDataDumper inst = null;
        try {
            inst = new StoredDataDumper(sdp, service, dst, batchSize);
            inst.setup(tds);
            inst.run();
        } catch (Exception ex) {
            LOGGER.warn(null, ex);
        } finally {
            if (inst != null && inst.output != null) {
                try {
                    inst.output.close();
                } catch (IOException ex) {
                    LOGGER.warn(null, ex);
                }
            }
        }
    }

}
