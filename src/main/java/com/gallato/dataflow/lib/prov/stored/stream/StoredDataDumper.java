/*
 * Fetches stored data for a list of type descriptors from a provider and writes each result as a
 * header-prefixed block to an optional output file. setup queues fetchers on a thread pool.
 * Sequence fetchers ask for the sequence interval in a time range, then pull batches until they
 * finish, writing one block per interval returned; latest fetchers write one block each. A
 * synchronized counter tracks pending fetchers; when it drops to zero the keep-running timer is
 * cancelled, which lets the IO service loop in run return, so the pool is shut down and the file
 * closed. In restrict mode the single race start/stop-times descriptor is fetched first, and its
 * times bound the race-less sequence fetches.
 */
package com.gallato.dataflow.lib.prov.stored.stream;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.Timer;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataStartStopTimes;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.data.IDataSequenceTime;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.util.lib.api.IntInterval;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Client for IStoredDataProvider that fetches stored data.
 * The fetched data is written on an output stream in written ordering.
 * Each data block written on the stream is preceded by a block header that indicates
 * block type and block size, followed by the serialized data.
 *
 */

public class StoredDataDumper {
    /**
     * A null dst means nothing is written, but the fetches still run. The keep-running timer holds
     * the IO service loop open until the count returns to zero. With restrict, a one-slot queue
     * carries the start/stop times from the restrictor fetch to setup.
     */
    private StoredDataDumper(IStoredDataProvider sdp, IOService service, String dst, int batchSize, boolean restrict) throws FileNotFoundException {
        this.service = service;
        this.keepRunningTimer = Asio.keepRunning(service);
        this.output = dst == null ? null : new DataOutputStream(new FileOutputStream(dst));
        this.provider = sdp;
        this.fetchBatchSize = batchSize;
        this.restrictor = restrict ? new ArrayBlockingQueue<DataStartStopTimes>(1) {} : null;
    }

    /**
     * Called from fetcher constructors on the setup thread and from fetcher run on pool threads,
     * hence the lock.
     */
    private synchronized void fetchStart() {
        count++;
    }

    /**
     * Reaching zero cancels the timer that keeps run's IO service loop alive; setup's own hold
     * stops this from happening while fetchers are still being queued.
     */
    private synchronized void fetchStop() {
        count--;
        if (count == 0) {
            Asio.cancelTimer(service, keepRunningTimer);
        }
    }
    /**
     * Groups records by the intervals in cover, using a set sorted by sequenceComparator. Each
     * interval gets a view of the records between probe elements built from its first and from
     * last + 1, so subSet's exclusive upper end still reaches last; interval 10..14 gets sequences
     * 10 to 14. Records that compare equal keep a single entry in the TreeSet.
     */
    private static Map<IntInterval, Collection<DataSequenceTimeBytes>> splitSequenceCollection(Collection<DataSequenceTimeBytes> data, IntIntervals cover) {
        Map<IntInterval, Collection<DataSequenceTimeBytes>> map = new HashMap<IntInterval, Collection<DataSequenceTimeBytes>>();
        SortedSet<DataSequenceTimeBytes> set = new TreeSet<DataSequenceTimeBytes>(IDataSequenceTime.sequenceComparator);
        set.addAll(data);
        // Takes one interval per pass by subtracting the head from the remaining cover until
        // nothing is left.
        while (!cover.isEmpty()) {
                IntInterval s = cover.peekHead();
                cover = IntIntervals.subtract(cover, new IntIntervals(s));
                long from = s.getFirst();
                long to = s.getLast();
                DataSequenceTimeBytes fromElement = new DataSequenceTimeBytes(from, 0, null);
                DataSequenceTimeBytes toElement = new DataSequenceTimeBytes(to + 1, 0, null);
                map.put(s, set.subSet(fromElement, toElement));
        }
        return map;
    }

    /**
     * Locks on the stream so each block's header and body from concurrent fetchers are written
     * together, never interleaved.
     */
    private void writeBlock(Block block) throws IOException {
        if (output != null) {
            synchronized (output) {
                BlockIO.writeBlock(output, block);
            }
        }
    }

    /**
     * Fetches one sequence type within a time range: first the sequence interval for that range,
     * then batches of data until the provider reports done or nothing is still wanted.
     */
    private class SequenceFetcher implements Runnable {
        public SequenceFetcher(TypeDescriptor descriptor, long fromTime, long toTime) {
            this.descriptor = descriptor;
            this.fromTime = fromTime;
            this.toTime = toTime;
            // The count rises when the fetcher is made, before it is queued, and falls after it
            // has run, whether the fetch succeeds or fails.
            fetchStart();
        }

        public SequenceFetcher(TypeDescriptor descriptor) {
            // Covers times from zero up to TimeUtils.futureTime.
            this(descriptor, 0, TimeUtils.futureTime);
        }

        private void gotData(Collection<DataSequenceTimeBytes> data, IntIntervals cover) {
            logger.debug("Got " + descriptor);
            // Gives one block per interval reported as covered; an interval with no records still
            // gives a block, with no data and the extreme time bounds.
            Map<IntInterval, Collection<DataSequenceTimeBytes>> map = splitSequenceCollection(data, cover);
            for (Map.Entry<IntInterval, Collection<DataSequenceTimeBytes>> p : map.entrySet()) {
                int first = p.getKey().getFirst();
                int last = p.getKey().getLast();
                Collection<DataSequenceTimeBytes> dataList = p.getValue();
                SequenceDataBlock block = new SequenceDataBlock(descriptor, first, last, dataList);
                logger.debug("Output sequence " + descriptor);
                logger.debug("> First " + first + ", last " + last + ", records " + (dataList == null ? 0 : dataList.size()));
                logger.debug("> Earliest " + formatTime(block.getEarliest()) + ", latest " + formatTime(block.getLatest()));
                // A failed write is logged, and the remaining blocks are still attempted.
                try {
                    writeBlock(block);
                }
                catch (IOException ex) {
                    logger.warn("Error writing block", ex);
                }
            }
        }

        private boolean getSequenceInterval() {
            SequenceNumberResult snr = provider.getSequenceInterval(descriptor, fromTime, toTime);
            if (snr.error()) {
                return false;
            }
            // wanted starts as the whole interval and shrinks as batches arrive.
            wanted = new IntIntervals(snr.sequenceInterval);
            return true;
        }

        private boolean getData() {
            while (true) {
                // Each request asks only for what is still wanted, up to fetchBatchSize.
                SequenceDataResult sdr = provider.getSequenceData(descriptor, fromTime, toTime, wanted, fetchBatchSize);
                if (sdr.error()) {
                    return false;
                }
                gotData(sdr.data, sdr.intervals);

                // Removing the delivered intervals keeps the next request from fetching them
                // again.
                wanted = IntIntervals.subtract(wanted, sdr.intervals);

                if (sdr.done() || wanted.isEmpty()) {
                    return true;
                }
            }
        }

        public void run() {
            // Data is fetched only if the interval lookup succeeded; either failure logs the same
            // warning.
            if (!getSequenceInterval() || !getData()) {
                logger.warn("Error fetching sequence data for " + descriptor);
            }
            fetchStop();
        }

        private final TypeDescriptor descriptor;
        private final long fromTime;
        private final long toTime;
        private IntIntervals wanted;
    }

    /**
     * Fetches the latest records of one descriptor and writes them as one block; for the
     * restrictor descriptor it also fills the restrictor queue.
     */
    private class LatestFetcher implements Runnable {
        public LatestFetcher(TypeDescriptor descriptor) {
            this.descriptor = descriptor;
            fetchStart();
        }

        private void gotData(Collection<DataLatestBytes> data) {
            logger.debug("Got latest data: " + data.size());
            LatestDataBlock block = new LatestDataBlock(descriptor, data);
            logger.debug("Output latest " + descriptor);
            logger.debug("> Records " + (data == null ? 0 : data.size()));
            try {
                writeBlock(block);
            }
            catch (IOException ex) {
                logger.warn("Error writing block", ex);
            }
            // Only a single record of type 36 for a race feeds the restrictor; otherwise setup finds
            // it empty.
            if (restrictor != null && data.size() == 1 && descriptor.hasRace() && descriptor.getType() == DataTypes.STARTSTOPTIMES) {
                // The queue has a single slot, and add throws IllegalStateException if it is
                // already full.
                restrictor.add(new DataStartStopTimes(data.iterator().next()));
            }
        }

        public void run() {
            LatestDataResult ldr = provider.getLatestData(descriptor);
            // On error no block is written, and the restrictor is not filled.
            if (ldr.error()) {
                logger.warn("Error fetching latest data for " + descriptor);
            }
            else {
                gotData(ldr.data);
            }
            fetchStop();
        }

        private final TypeDescriptor descriptor;
    }

    /**
     * Returns the only race descriptor of the start/stop-times type; none or several give null,
     * which makes setup return without fetching.
     */
    private static TypeDescriptor getRestrictTD(List<TypeDescriptor> tds) {
        TypeDescriptor restrict_td = null;
        for (TypeDescriptor td : tds) {
            if (td.getType() == DataTypes.STARTSTOPTIMES && td.hasRace()) {
                if (restrict_td != null) {
                    logger.error("Multiple restrictor candidates");
                    return null;
                }
                restrict_td = td;
            }
        }
        if (restrict_td == null) {
            logger.error("No restrictor available");
        }
        return restrict_td;
    }

    private void setup(List<TypeDescriptor> tds) throws InterruptedException {

        TypeDescriptor restrict_td = null;

        // Holds the count above zero while fetchers are being queued, so the timer is not
        // cancelled early; released on every way out, so the timer is cancelled.
        fetchStart();

        // A missing or ambiguous restrictor ends setup early, releasing its hold so the timer is
        // cancelled and run can return.
        if (restrictor != null) {
            restrict_td = getRestrictTD(tds);
            if (restrict_td == null) {
                fetchStop();
                return;
            }
        }

        if (restrict_td != null) {
            // The restrictor fetch runs first, here, so the restrictor holds its record, if any,
            // once it returns.
            new LatestFetcher(restrict_td).run();

            // Latest types other than the restrictor, and sequence types with a race, are fetched
            // with no time bounds.
            for (TypeDescriptor td : tds) {
                if (td != restrict_td && DataTypes.isLatestType(td.getType())) {
                    executor.execute(new LatestFetcher(td));
                }
                else if (DataTypes.isSequenceTimeType(td.getType()) && td.hasRace()) {
                    executor.execute(new SequenceFetcher(td));
                }
            }

            // Start and stop times from the restrictor fetch; race-less sequences are limited to
            // that range, and skipped when the fetch gave none.
            DataStartStopTimes startStop = restrictor.poll();
            logger.debug("Got restrictor: " + startStop);

            // Race-less sequence types are queued only now, once the restrictor times are known;
            // other types are skipped in this pass.
            for (TypeDescriptor td : tds) {
                if (startStop != null && DataTypes.isSequenceTimeType(td.getType()) && !td.hasRace()) {
                    executor.execute(new SequenceFetcher(td, startStop.getStartTime(), startStop.getStopTime()));
                }
            }
        }
        else {
            // Without restrict, every sequence and latest type is queued with no time bounds, and
            // other types are skipped.
            for (TypeDescriptor td : tds) {
                int type = td.getType();
                if (DataTypes.isSequenceTimeType(type)) {
                    executor.execute(new SequenceFetcher(td));
                }
                else if (DataTypes.isLatestType(type)) {
                    executor.execute(new LatestFetcher(td));
                }
            }
        }

        // Releases setup's hold; if every fetcher has already finished, this cancels the timer.
        fetchStop();
    }

    /**
     * Blocks in the IO service loop until the timer is cancelled, then waits up to 60 seconds for
     * pool tasks to end.
     */
    private void run() {
        Asio.runIOService(service, logger);
        executor.shutdown();
        try {
            executor.awaitTermination(60, TimeUnit.SECONDS);
        }
        catch (InterruptedException ex) {
            logger.warn(null, ex);
        }
    }

    /**
     * Uses the given IO service, or a new one if it is null. Exceptions from construction, setup
     * or run are logged rather than thrown, and the output is closed whenever the dumper was
     * built.
     */
    static void start(IStoredDataProvider sdp, IOService from_service, String dst, List<TypeDescriptor> tds, int batchSize, boolean restrict) {
        IOService service = from_service != null ? from_service : new IOService();
       StoredDataDumper inst = null;
       try {
            inst = new StoredDataDumper(sdp, service, dst, batchSize, restrict);
            inst.setup(tds);
            inst.run();
        }
        catch (Exception ex) {
            logger.warn(null, ex);
        }
        finally {
            if (inst != null && inst.output != null) {
                try {
                    inst.output.close();
                }
                catch (IOException ex) {
                    logger.warn(null, ex);
                }
            }
        }
    }

    /**
     * Creates the provider on a new IO service and runs the whole dump on the caller's thread,
     * returning once run returns.
     */
    public static void start(URI src, String dst, String group, String login, List<TypeDescriptor> typeDescriptors, int batchSize, boolean restrict)
            throws ProviderCreationException {

        IOService service = new IOService();

        IStoredDataProvider storedDataProvider = DataflowLocator.getDataProviderFactory().createStoredDataProvider(src, service, group, login);

        start(storedDataProvider, service, dst, typeDescriptors, batchSize, restrict);

    }

    private static String formatTime(long time) {
        return TimeUtils.formatDate(time);
    }

    /**
     * A cached pool runs each queued fetcher on a free or new thread, so the fetches may run
     * concurrently.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final IOService service;
    private final DataOutputStream output;
    private final IStoredDataProvider provider;
    private final int fetchBatchSize;
    private final Timer keepRunningTimer;
    private final BlockingQueue<DataStartStopTimes> restrictor;
    /**
     * Counts pending fetchers plus setup's hold, and is changed only under this object's lock in
     * fetchStart and fetchStop.
     */
    private int count = 0;

    private static final Logger logger = Logger.getLogger(StoredDataDumper.class);
}
