/*
 * Copies stored data from one provider into a file of blocks. start builds an instance, setup
 * hands a fetch task for each type descriptor to a cached thread pool, and run drives the IO
 * service until the keep-running timer is cancelled, then waits for the pool. A count of active
 * fetches is raised when each fetcher is constructed and lowered when it ends, and the timer is
 * cancelled when that count reaches zero. Sequence fetchers read the sequence interval, then pull
 * records in batches and write one block per covered interval. When restricting, one race-level
 * start/stop value is fetched first and bounds the time range of sequences without a race.
 */
package com.gallato.dataflow.lib.prov.stored.mtb.stream;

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

public class StoredDataDumper
{
    private static final Logger logger = Logger.getLogger(StoredDataDumper.class);
    /**
     * Record limit passed to each getSequenceData call.
     */
    private final int fetchBatchSize;
    private final IOService service;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final DataOutputStream output;
    private final IStoredDataProvider provider;
    private final Timer keepRunningTimer;
    private final BlockingQueue<DataStartStopTimes> restrictor;
    /**
     * Number of active fetches plus setup's own hold; changed only in the synchronized fetchStart
     * and fetchStop.
     */
    private int count = 0;

    private StoredDataDumper(IStoredDataProvider sdp,
        IOService service, String dst, int batchSize, boolean restrict)
        throws FileNotFoundException
    {
        this.service = service;
        keepRunningTimer = Asio.keepRunning(service);
        // With a null dst, output is null and blocks are built and logged but never written.
        output = dst != null ? new DataOutputStream(new FileOutputStream(dst)) : null;
        provider = sdp;
        fetchBatchSize = batchSize;
        // Capacity 1 holds the single start/stop value that setup reads.
        restrictor = restrict ? new ArrayBlockingQueue<DataStartStopTimes>(1){} : null;
    }

    private synchronized void fetchStart() {
        ++count;
    }

    private synchronized void fetchStop() {
        // Reaching zero cancels the timer, which lets runIOService in run return.
        if (--count == 0) {
            Asio.cancelTimer(service, keepRunningTimer);
        }
    }

    private static Map<IntInterval, Collection<DataSequenceTimeBytes>>
        splitSequenceCollection(Collection<DataSequenceTimeBytes> data, IntIntervals cover)
    {
        Map<IntInterval, Collection<DataSequenceTimeBytes>> map =
            new HashMap<IntInterval, Collection<DataSequenceTimeBytes>>();
        // The sorted copy lets subSet cut out each interval's records; records that compare equal
        // under the comparator are kept once.
        SortedSet<DataSequenceTimeBytes> set = new TreeSet<DataSequenceTimeBytes>(IDataSequenceTime.sequenceComparator);
        set.addAll(data);
        // Takes the head interval and removes it from cover on each pass until cover is empty, so
        // each interval gets one map entry.
        while (!cover.isEmpty()) {
            IntInterval s = cover.peekHead();
            cover = IntIntervals.subtract(cover, new IntIntervals(s));
            long from = s.getFirst();
            long to = s.getLast();
            // The probes carry only a sequence number. The upper probe sits at to + 1, so the
            // half-open subSet includes record to: interval 5..8 gives subSet from 5 up to but not
            // including 9.
            DataSequenceTimeBytes fromElement = new DataSequenceTimeBytes(from, 0L, null);
            DataSequenceTimeBytes toElement = new DataSequenceTimeBytes(to + 1, 0L, null);
            // The values are subSet views of the sorted set.
            map.put(s, set.subSet(fromElement, toElement));
        }
        return map;
    }

    private void writeBlock(Block block) throws IOException {
        if (output != null) {
            // Locks the stream so blocks written by concurrent fetchers do not interleave.
            synchronized (output) {
                BlockIO.writeBlock(output, block);
            }
        }
    }

    private static String formatTime(long time) {
        return TimeUtils.formatDate(time);
    }

    private class SequenceFetcher implements Runnable {
        private final TypeDescriptor descriptor;
        private final long fromTime;
        private final long toTime;
        /**
         * Sequence numbers still to fetch: set by getSequenceInterval and shrunk by getData after
         * each batch.
         */
        private IntIntervals wanted;

        public SequenceFetcher(TypeDescriptor descriptor, long fromTime, long toTime) {
            this.descriptor = descriptor;
            this.fromTime = fromTime;
            this.toTime = toTime;
            // Counted as active when made, before it is handed to the executor, so the IO service
            // cannot stop before it runs.
            fetchStart();
        }

        public SequenceFetcher(TypeDescriptor descriptor) {
            // Covers the whole time range, from 0 to TimeUtils.futureTime.
            this(descriptor, 0, TimeUtils.futureTime);
        }

        /**
         * Writes one block per interval in cover, including intervals in which no record falls.
         */
        private void gotData(Collection<DataSequenceTimeBytes> data, IntIntervals cover) {
            logger.debug("Got " + descriptor);
            Map<IntInterval, Collection<DataSequenceTimeBytes>> map = splitSequenceCollection(data, cover);

            for (Map.Entry<IntInterval, Collection<DataSequenceTimeBytes>> p : map.entrySet()) {
                int first = p.getKey().getFirst();
                int last = p.getKey().getLast();
                Collection<DataSequenceTimeBytes> dataList = p.getValue();
                SequenceDataBlock block = new SequenceDataBlock(descriptor, first, last, dataList);
                logger.debug("Output sequence " + descriptor);
                logger.debug("> First " + first + ", last " + last
                    + ", records " + ((dataList == null) ? 0 : dataList.size()));
                logger.debug("> Earliest " + formatTime(block.getEarliest())
                    + ", latest " + formatTime(block.getLatest()));
                try {
                    writeBlock(block);
                } catch (IOException ex) {
                    logger.warn("Error writing block", ex);
                }
            }
        }

        private boolean getSequenceInterval() {
            SequenceNumberResult snr = provider.getSequenceInterval(descriptor, fromTime, toTime);

            if (snr.error()) {
                return false;
            }
            // On error wanted stays unset, and run's short-circuit skips getData.
            wanted = new IntIntervals(snr.sequenceInterval);
            return true;
        }

        private boolean getData() {
            SequenceDataResult sdr;
            do {
                // Repeats until an error, a done result, or nothing wanted remains. For example,
                // with 1..100 wanted and a NotComplete batch covering 1..40, the next call asks
                // for 41..100.
                sdr = provider.getSequenceData(descriptor, fromTime, toTime, wanted, fetchBatchSize);
                if (sdr.error()) {
                    return false;
                }
                gotData(sdr.data, sdr.intervals);
                wanted = IntIntervals.subtract(wanted, sdr.intervals);
            } while (!sdr.done() && !wanted.isEmpty());
            return true;
        }

        @Override
        public void run() {
            // getData runs only after the interval was read successfully.
            if (!getSequenceInterval() || !getData()) {
                logger.warn("Error fetching sequence data for " + descriptor);
            }
            // Runs on both the success and the warning path, so each fetcher's fetchStart is
            // matched.
            fetchStop();
        }
    }

    private class LatestFetcher implements Runnable {
        private final TypeDescriptor descriptor;

        public LatestFetcher(TypeDescriptor descriptor) {
            this.descriptor = descriptor;
            fetchStart();
        }

        private void gotData(Collection<DataLatestBytes> data) {
            logger.debug("Got latest data: " + ((data == null) ? 0 : data.size()));
            // A block is written even when data is null or empty.
            LatestDataBlock block = new LatestDataBlock(descriptor, data);
            logger.debug("Output latest " + descriptor);
            logger.debug("> Records " + ((data == null) ? 0 : data.size()));
            try {
                writeBlock(block);
            } catch (IOException ex) {
                logger.warn("Error writing block", ex);
            }
            // Only a single latest value of type 36 for a race-level descriptor supplies the
            // start/stop times that setup reads.
            if (restrictor != null
                && data != null
                && (data.size() == 1)
                && descriptor.hasRace()
                && descriptor.getType() == DataTypes.STARTSTOPTIMES)
            {
                // At most one value is ever added. getRestrictTD allows only one race-level
                // start/stop descriptor, and setup keeps it out of the pool, so the capacity-1
                // queue cannot overflow.
                restrictor.add(new DataStartStopTimes(data.iterator().next()));
            }
        }

        @Override
        public void run() {
            LatestDataResult ldr = provider.getLatestData(descriptor);
            if (ldr.error()) {
                logger.warn("Error fetching latest data for " + descriptor);
            } else {
                gotData(ldr.data);
            }
            fetchStop();
        }
    }

    /**
     * Returns the single descriptor that is both a start/stop type and race-level, or null with an
     * error log when there are none or more than one.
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
        // Holds the count above zero while tasks are submitted, so a fetch that ends early cannot
        // cancel the keep-running timer; released on every way out, so the timer is cancelled.
        fetchStart();
        // If restricting and no unique candidate exists, nothing is fetched; the hold is released
        // so run can end.
        if (restrictor != null) {
            restrict_td = getRestrictTD(tds);
            if (restrict_td == null) {
                fetchStop();
                return;
            }
        }
        if (restrict_td != null) {
            // Runs here, so the restrictor holds its value, if any, once this returns.
            new LatestFetcher(restrict_td).run();
            for (TypeDescriptor td : tds) {
                // Every latest type except the restrictor, with or without a race, is fetched, as
                // are race-level sequences over the full range; sequences without a race wait for
                // the start/stop value.
                if (td != restrict_td && DataTypes.isLatestType(td.getType())) {
                    executor.execute(new LatestFetcher(td));
                } else if (DataTypes.isSequenceTimeType(td.getType()) && td.hasRace()) {
                    executor.execute(new SequenceFetcher(td));
                }
            }
            // Empty if the restrictor fetch failed or returned other than exactly one value.
            DataStartStopTimes startStop = restrictor.poll();
            logger.debug("Got restrictor: " + startStop);
            for (TypeDescriptor td : tds) {
                // Sequences without a race are only fetched within the start/stop times found for
                // the race, and not at all without them.
                if (startStop != null && DataTypes.isSequenceTimeType(td.getType()) && !td.hasRace()) {
                    executor.execute(new SequenceFetcher(td, startStop.getStartTime(), startStop.getStopTime()));
                }
            }
        } else {
            // Without restriction, every sequence type is fetched over the full range and every
            // latest type once; other types are ignored.
            for (TypeDescriptor td : tds) {
                int type = td.getType();
                if (DataTypes.isSequenceTimeType(type)) {
                    executor.execute(new SequenceFetcher(td));
                } else if (DataTypes.isLatestType(type)) {
                    executor.execute(new LatestFetcher(td));
                }
            }
        }
        fetchStop();
    }

    private void run() {
        // Blocks until the IO service stops, which happens after the count reaches zero and the
        // timer is cancelled.
        Asio.runIOService(service, logger);
        executor.shutdown();
        try {
            // Waits at most 60 seconds for tasks still in the pool; tasks still running after that
            // are not stopped here.
            executor.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            logger.warn(null, ex);
        }
    }

    static void start(IStoredDataProvider sdp, IOService service, String dst,
        List<TypeDescriptor> tds, int batchSize, boolean restrict) {
        // A null service is replaced by a new one, so callers may omit it.
        if (service == null) {
            service = new IOService();
        }
        StoredDataDumper inst = null;
        try {
            inst = new StoredDataDumper(sdp, service, dst, batchSize, restrict);
            inst.setup(tds);
            inst.run();
        } catch(Exception ex) {
            logger.warn(null, ex);
        } finally {
            // The file is closed on every way out once the instance exists; if the constructor
            // threw, inst is null and nothing is closed.
            if (inst != null && inst.output != null) {
                try {
                    inst.output.close();
                } catch (IOException ex) {
                    logger.warn(null, ex);
                }
            }
        }
    }

    /**
     * Builds an IO service and a provider from the locator's factory with the source, group and
     * login, then dumps through the other start; failure to create the provider propagates as
     * ProviderCreationException.
     */
    public static void start(URI src, String dst, String group, String login, List<TypeDescriptor> typeDescriptors, int batchSize, boolean restrict) throws ProviderCreationException {
        IOService service = new IOService();
        IStoredDataProvider storedDataProvider = DataflowLocator.getDataProviderFactory().createStoredDataProvider(src, service, group, login);
        start(storedDataProvider, service, dst,typeDescriptors, batchSize, restrict );
    }
}
