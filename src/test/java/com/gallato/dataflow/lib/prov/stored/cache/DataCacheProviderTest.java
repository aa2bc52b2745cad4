/*
 * Runs a DataCacheProvider on an asio live client of a LiveDataServerTCPASIO, both on one
 * IOService that a background thread runs, with node files kept in a per-test temporary folder.
 * Server values reach the cache, which passes them to a listener that fills the received queue;
 * the tests then query the cache in its synchronous and callback forms. The reached futures let
 * subscribe wait until the server has a descriptor's first subscriber, and receive waits for
 * values and then for a callback run on the service. The last tests drive SequenceTypeCache and
 * LatestTypeCache directly.
 */
package com.gallato.dataflow.lib.prov.stored.cache;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.data.lib.api.dataserver.StoredDataResult.Code;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.latest.DataLatestBytes;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.sequence.DataSequenceTimeBytes;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.provider.ILatestDataCallback;
import com.gallato.data.lib.api.provider.ISequenceDataCallback;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.live.IConnectionListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.live.server.ISubscriptionInfo;
import com.gallato.dataflow.lib.api.stored.AbstractStoreDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.prov.live.tcp.server.asio.LiveDataServerTCPASIO;
import com.gallato.dataflow.lib.spi.authentication.AllowAllPermissionsProvider;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.seqtimedatatable.btreememdisk.NodeManager;
import com.gallato.util.lib.api.seqtimedatatable.btreememdisk.SeqTimeDataTableBTreeMemDisk;
import com.gallato.util.lib.api.serialize.SerializationHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A DataCacheProvider on a live client of the project's live data server, all on one IOService.
 */
class DataCacheProviderTest {

    private static final Logger logger = Logger.getLogger(DataCacheProviderTest.class);

    /**
     * Fields are per instance, and JUnit makes a new instance for each test, so every test gets
     * new ids.
     */
    private final UUID event = UUID.randomUUID();
    private final UUID race = UUID.randomUUID();
    /**
     * The sequence descriptor holds numbered, timed values and the latest descriptor the newest
     * values per object id, as the tests fill them.
     */
    private final TypeDescriptor sequence = new TypeDescriptor(event, race, DataTypes.COMPETITORPOSITIONRAW);
    private final TypeDescriptor latest = new TypeDescriptor(event, race, DataTypes.CONTROLSPASSED);
    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();

    /**
     * A new folder per test, where the cache's node files are written.
     */
    @TempDir
    File folder;

    /**
     * Either side may create a descriptor's future first: the server's someSubscriptions completes
     * it on the IO thread and subscribe waits on it from the test thread, so a concurrent map is
     * used.
     */
    private final Map<TypeDescriptor, CompletableFuture<Void>> reached = new ConcurrentHashMap<>();
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private IOService service;
    private LiveDataServerTCPASIO server;
    private ILiveDataProvider live;
    private Thread thread;

    @BeforeEach
    void start() throws Exception {
        int port;
        // Port 0 picks a free loopback port, released again before the server binds it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        service = new IOService();
        Asio.keepRunning(service);
        server = new LiveDataServerTCPASIO(service, new AllowAllPermissionsProvider(), port, "server", 10, 1000);
        // Only someSubscriptions is used: it completes the descriptor's future when the server
        // gains its first subscriber.
        server.addSubscriptionInfo(new ISubscriptionInfo() {
            public void addedSubscription(TypeDescriptor descriptor, int subscriber) {
            }

            public void someSubscriptions(TypeDescriptor descriptor) {
                reached(descriptor).complete(null);
            }

            public void removedSubscription(TypeDescriptor descriptor, int subscriber) {
            }

            public void noSubscriptions(TypeDescriptor descriptor) {
            }
        });
        // The live client uses the asio kind, matching the server.
        live = DataflowLocator.getDataProviderFactory().createLiveDataProvider("asio", "cache test",
                URI.create("tcp://127.0.0.1:" + port), service, "group", "login");
        thread = new Thread(() -> Asio.runIOService(service, logger));
        thread.start();
    }

    @AfterEach
    void stop() throws Exception {
        // Server, live client and service are stopped in turn, then join waits until the run
        // thread has returned.
        server.cancel();
        live.close();
        service.cancel();
        thread.join();
    }

    private CompletableFuture<Void> reached(TypeDescriptor descriptor) {
        // computeIfAbsent yields one future per descriptor, whichever thread asks first.
        return reached.computeIfAbsent(descriptor, d -> new CompletableFuture<>());
    }

    private DataCacheProvider cache(IStoredDataProvider stored, int maxMemNodes, int maxNodeSize) {
        // stored may be null, as in the tests without an upstream provider; maxMemNodes and
        // maxNodeSize go to the cache with the temporary folder.
        return new DataCacheProvider(service, live, stored, new CacheAllFeatures(), folder, maxMemNodes, maxNodeSize);
    }

    /** Subscribes through the cache and waits until the server has the subscription. */
    private void subscribe(DataCacheProvider cache, TypeDescriptor descriptor) throws Exception {
        // Values the cache passes on go to the received queue.
        cache.subscribe(descriptor, received::add);
        reached(descriptor).get(5, SECONDS);
    }

    /** Waits for count values at the cache's listener, then until the cache has handled the last. */
    private List<byte[]> receive(int count) throws Exception {
        List<byte[]> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each value gets up to 5 seconds; a null fails the test.
            byte[] value = received.poll(5, SECONDS);
            assertNotNull(value);
            values.add(value);
        }
        CountDownLatch done = new CountDownLatch(1);
        // The latch is counted down by a callback queued on the service after the values arrived,
        // and the test waits on it.
        service.addCustomCallback(done::countDown);
        assertTrue(done.await(5, SECONDS));
        return values;
    }

    private static byte[] sequenceValue(int seq, long time) {
        // The one payload byte is the sequence number, so values(...) shows each value as
        // seq@time:seq.
        DataSequenceTimeBytes value = new DataSequenceTimeBytes(seq, time, new byte[] {(byte) seq});
        ByteBuffer buffer = ByteBuffer.allocate(value.size());
        value.to_buffer(buffer);
        return buffer.array();
    }

    private static byte[] latestValue(UUID object, long time) {
        // 16 bytes of UUID, 8 of time and one more, 25 in all; the last byte is the time cut to a
        // byte, 44 for a time of 300.
        ByteBuffer buffer = ByteBuffer.allocate(16 + 8 + 1);
        SerializationHelper.putUUID(buffer, object);
        return buffer.putLong(time).put((byte) time).array();
    }

    private static String describe(SequenceNumberResult result) {
        return result.code + " " + result.sequenceInterval + " " + result.timeInterval;
    }

    private static List<String> values(SequenceDataResult result) {
        // Shows each value as sequence@time:first byte so results compare as strings.
        return result.data.stream().map(d -> d.getSequence() + "@" + d.getTime() + ":" + d.getBytes()[0]).collect(Collectors.toList());
    }

    private static String describe(SequenceDataResult result) {
        return result.code + " " + result.intervals + " " + values(result);
    }

    private static String describe(LatestDataResult result) {
        // A TreeMap keeps one timestamp per object id, the last one listed, in a fixed order so
        // the string is comparable.
        Map<UUID, Long> newest = new TreeMap<>();
        result.data.forEach(d -> newest.put(d.getIdentifier(), d.getTimestamp()));
        return result.code + " " + newest;
    }

    @Test
    void liveValuesAreAnsweredByBothForms() throws Exception {
        // No upstream provider: every answer comes from what arrives live.
        DataCacheProvider cache = cache(null, 100, 4096);
        subscribe(cache, sequence);
        subscribe(cache, latest);
        for (int seq = 1; seq <= 5; seq++) {
            // Sequences 1 to 5 at times 1000 to 5000, then three latest values, two of them for a.
            server.send(sequence, sequenceValue(seq, seq * 1000L));
        }
        server.send(latest, latestValue(a, 100));
        server.send(latest, latestValue(b, 200));
        server.send(latest, latestValue(a, 300));
        // Eight values in all: five sequence and three latest.
        receive(8);

        // Times 1500 to 3500 hold sequences 2 and 3, at 2000 and 3000, and the answer is Done.
        SequenceNumberResult interval = cache.getSequenceInterval(sequence, 1500, 3500);
        assertEquals("Done [2,3] [2000,3000]", describe(interval));
        IntIntervals asked = IntIntervals.union(new IntIntervals(2, 3), new IntIntervals(5, 9));
        // With room for one value the answer covers [2,2] only and is NotComplete; subtracting
        // what it covers leaves the rest still to ask for.
        SequenceDataResult data = cache.getSequenceData(sequence, asked, 1);
        assertEquals("NotComplete [[2,2]] [2@2000:2]", describe(data));
        assertEquals("[[3,3], [5,9]]", IntIntervals.subtract(asked, data.intervals).toString());
        // With room for ten it covers 2 and 3 but stops there, though 5 was received, and stays
        // NotComplete.
        SequenceDataResult more = cache.getSequenceData(sequence, asked, 10);
        assertEquals("NotComplete [[2,3]] [2@2000:2, 3@3000:3]", describe(more));
        // a's later value, 300, replaces its 100, b keeps 200, and the code is NotComplete.
        LatestDataResult newest = cache.getLatestData(latest);
        assertEquals(Code.NotComplete + " " + new TreeMap<>(Map.of(a, 300L, b, 200L)), describe(newest));

        // The callback forms must give the same answers; null is passed for the first sequence and
        // the object ids, and the casts fix the callback type of each method reference.
        CompletableFuture<SequenceNumberResult> asyncInterval = new CompletableFuture<>();
        cache.getSequenceInterval(sequence, 1500, 3500, asyncInterval::complete);
        assertEquals(describe(interval), describe(asyncInterval.get()));
        CompletableFuture<SequenceDataResult> asyncData = new CompletableFuture<>();
        cache.getSequenceData(sequence, asked, null, 1, (ISequenceDataCallback) asyncData::complete);
        assertEquals(describe(data), describe(asyncData.get()));
        CompletableFuture<LatestDataResult> asyncLatest = new CompletableFuture<>();
        cache.getLatestData(latest, null, (ILatestDataCallback) asyncLatest::complete);
        assertEquals(describe(newest), describe(asyncLatest.get()));
    }

    /** An upstream provider written in the asynchronous form, counting the requests it gets. */
    private class Upstream extends AbstractStoreDataProvider {
        /**
         * Counts requests so the tests can tell answers from upstream apart from answers from the
         * cache.
         */
        final AtomicInteger requests = new AtomicInteger();

        public String getIdentifier() {
            return "upstream";
        }

        public String getRequestStatus(boolean reset) {
            return "upstream";
        }

        @Override
        public void getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, Integer first, int maxCount, ISequenceDataCallback callback) {
            requests.incrementAndGet();
            List<DataSequenceTimeBytes> data = new ArrayList<>();
            for (int seq = 1; seq <= 60; seq++) {
                data.add(new DataSequenceTimeBytes(seq, seq * 1000L, new byte[] {(byte) seq}));
            }
            callback.setSequenceData(new SequenceDataResult(data, new IntIntervals(1, 60), Code.Done));
        }

        @Override
        public void getLatestData(TypeDescriptor descriptor, List<UUID> objectIds, ILatestDataCallback callback) {
            requests.incrementAndGet();
            byte[] value = latestValue(a, 100);
            callback.setLatestData(new LatestDataResult(List.of(new DataLatestBytes(ByteBuffer.wrap(value), value.length)), Code.Done));
        }
    }

    @Test
    void whatTheCacheLacksIsFetchedFromTheStoredProviderAndKeptOnDisk() throws Exception {
        Upstream upstream = new Upstream();
        // At most 3 nodes of 130 bytes in memory: most of the 60 values go to node files.
        DataCacheProvider cache = cache(upstream, 3, 130);
        CountDownLatch connected = new CountDownLatch(1);
        // The cache's own connection listener must report connected once the server sets its
        // connection status.
        cache.addConnectionListener(new IConnectionListener() {
            public void connected() {
                connected.countDown();
            }

            public void disconnected() {
            }

            public void connectError(String message) {
            }
        });
        subscribe(cache, latest);
        server.setConnectionStatus(true);
        assertTrue(connected.await(5, SECONDS));

        IntIntervals all = new IntIntervals(1, 60);
        SequenceDataResult fetched = cache.getSequenceData(sequence, all, 100);
        assertEquals("Done [[1,60]] 60", fetched.code + " " + fetched.intervals + " " + fetched.data.size());
        LatestDataResult fetchedLatest = cache.getLatestData(latest);
        assertEquals(Code.Done + " " + Map.of(a, 100L), describe(fetchedLatest));
        // One upstream request for the sequence data and one for the latest data.
        assertEquals(2, upstream.requests.get());
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            // With at most 3 nodes in memory, at least one node file ending in .mtc must exist
            // under the folder.
            assertTrue(files.anyMatch(p -> p.toString().endsWith(".mtc")));
        }

        // Kept: read back from the nodes, a part at a time, without asking upstream.
        List<String> kept = new ArrayList<>();
        // Each pass asks for what is still missing and subtracts what came back; assertFalse on an
        // empty part ensures every pass makes progress, so the loop ends.
        for (IntIntervals missing = all; !missing.isEmpty(); ) {
            SequenceDataResult part = cache.getSequenceData(sequence, missing, 100);
            assertFalse(part.intervals.isEmpty());
            kept.addAll(values(part));
            missing = IntIntervals.subtract(missing, part.intervals);
        }
        // Concatenated in the order read, the parts must equal the upstream values.
        assertEquals(values(fetched), kept);
        assertEquals(describe(fetchedLatest), describe(cache.getLatestData(latest)));
        assertEquals(2, upstream.requests.get());
    }

    /**
     * Two values are inserted and cleaned up, then sequence 5 at 5000; asking 1000 to 5000 must be
     * NotComplete, so the cleaned range no longer counts as covered.
     */
    @Test
    void aCleanedSequenceCacheNoLongerCallsItsOldTimesCovered() throws Exception {
        // The node manager gets the same 100 and 4096 that cache passes in the live-only tests.
        SequenceTypeCache typeCache = new SequenceTypeCache(sequence, live, new SeqTimeDataTableBTreeMemDisk(new NodeManager(folder, 100, 4096)), true, true);
        List<DataSequenceTimeBytes> old = List.of(new DataSequenceTimeBytes(1, 1000, new byte[] {1}), new DataSequenceTimeBytes(2, 2000, new byte[] {2}));
        typeCache.insert(new SequenceDataResult(old, new IntIntervals(1, 2), Code.Done));
        typeCache.cleanup();
        typeCache.insert(new SequenceDataResult(List.of(new DataSequenceTimeBytes(5, 5000, new byte[] {5})), new IntIntervals(5, 5), Code.Done));

        assertEquals(Code.NotComplete, typeCache.getSequenceInterval(1000, 5000).code);
    }

    @Test
    void aCleanedLatestCacheIsNoLongerComplete() throws Exception {
        LatestTypeCache typeCache = new LatestTypeCache(latest, live, true, true);
        // The live link is reported as connected before the Done result is inserted.
        typeCache.liveConnected();
        byte[] value = latestValue(a, 100);
        typeCache.insert(new LatestDataResult(List.of(new DataLatestBytes(ByteBuffer.wrap(value), value.length)), Code.Done));
        typeCache.cleanup();

        // After cleanup the cache holds no values and is NotComplete.
        assertEquals("NotComplete {}", describe(typeCache.getCachedLatestData()));
    }

    @Test
    void anOnlineMessageOfKind50IsNotPassedOn() throws Exception {
        TypeDescriptor online = new TypeDescriptor(event, race, DataTypes.ONLINEMESSAGE);
        DataCacheProvider cache = cache(null, 100, 4096);
        subscribe(cache, online);
        // The first four bytes of each value hold its kind; the middle one is
        // DataTypes.GMS_SYSTEM_RECALCULATION_DONE.
        for (int kind : new int[] {7, DataTypes.GMS_SYSTEM_RECALCULATION_DONE, 8}) {
            server.send(online, ByteBuffer.allocate(4).putInt(kind).array());
        }
        // Only two values are awaited: 7 and 8 must arrive with the middle kind dropped between
        // them.
        List<byte[]> values = receive(2);
        assertEquals(7, ByteBuffer.wrap(values.get(0)).getInt());
        assertEquals(8, ByteBuffer.wrap(values.get(1)).getInt());
        // poll does not wait, so this checks the queue right after receive's callback on the
        // service has run.
        assertNull(received.poll());
    }

    @Test
    void aDescriptorNobodySentAnythingForHasNoData() throws Exception {
        DataCacheProvider cache = cache(null, 100, 4096);
        subscribe(cache, sequence);
        subscribe(cache, latest);

        // Nothing was sent: the interval matches SequenceNumberResult.unknown, the data is Done
        // with no intervals and no values, and the latest data is NotComplete and empty.
        assertEquals(describe(SequenceNumberResult.unknown), describe(cache.getSequenceInterval(sequence, 0, Long.MAX_VALUE)));
        assertEquals("Done [] []", describe(cache.getSequenceData(sequence, new IntIntervals(1, 10), 10)));
        assertEquals("NotComplete {}", describe(cache.getLatestData(latest)));
    }
}
