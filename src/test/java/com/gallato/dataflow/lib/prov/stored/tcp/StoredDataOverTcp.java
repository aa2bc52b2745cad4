/*
 * Runs one shared set of end-to-end checks of a stored data server over TCP; each subclass
 * supplies the socket type, the live and stored servers, and the name of the client's
 * latest-request counter. Before any test, a live server is started, a cache is built on a live
 * client of it, the stored server is started over the cache, and three sequence values and three
 * latest values are sent live. The tests run only once the cache holds all of them, then ask a
 * stored client and compare its answers with what was sent. Every part shares one io service, run
 * on its own thread.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.latest.DataLatestBytes;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.sequence.DataSequenceTimeBytes;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.live.server.ILiveDataServer;
import com.gallato.dataflow.lib.api.live.server.ISubscriptionInfo;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.prov.stored.cache.CacheAllFeatures;
import com.gallato.dataflow.lib.prov.stored.cache.DataCacheProvider;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.serialize.SerializationHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The stored data server of one socket type wraps a cache that holds values which came in live
 * from the live data server of the same type; a stored client made by the DataflowLocator for
 * tcp://localhost:PORT asks it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class StoredDataOverTcp {
	private static final Logger logger = Logger.getLogger(StoredDataOverTcp.class);
	/**
	 * Both descriptors share one event and race and differ only in the last argument; the tests
	 * send sequence-time values under the first and latest values under the second.
	 */
	protected static final TypeDescriptor sequence = new TypeDescriptor(UUID.randomUUID(), UUID.randomUUID(), 0x12);
	protected static final TypeDescriptor latest = new TypeDescriptor(sequence.getEvent(), sequence.getRace(), 0x22);
	/**
	 * Identifiers of the two objects that get latest values; objectA is sent twice, so only its
	 * newer value should be kept.
	 */
	protected static final UUID objectA = UUID.randomUUID();
	protected static final UUID objectB = UUID.randomUUID();

	protected final IOService io = new IOService();
	/**
	 * Set once in start and shared by every test; the tests only read from it.
	 */
	protected DataCacheProvider cache;
	protected IStoredDataProvider client;
	private ILiveDataServer liveServer;
	/**
	 * Set in start and read by newClient, so newClient only works after start has run.
	 */
	private int storedPort;

	protected abstract String socketType();
	protected abstract ILiveDataServer startLiveServer(int port);
	protected abstract void startStoredServer(int port, IStoredDataProvider provider);
	/** The client's field that numbers its latest-data requests. */
	protected abstract String latestRequestCounter();

	@BeforeAll
	void start(@TempDir File cacheDir) throws Exception {
		Asio.keepRunning(io);
		// The servers, the cache and every client post their work to this one io service, which
		// runs on the thread started here.
		new Thread(() -> Asio.runIOService(io, logger), "io").start();
		int livePort = freePort();
		liveServer = startLiveServer(livePort);
		// someSubscriptions is expected once for each of the two descriptors the cache subscribes
		// to below, so a count of 2 means the live server has a subscriber for both.
		CountDownLatch subscribed = new CountDownLatch(2);
		liveServer.addSubscriptionInfo(new ISubscriptionInfo() {
			public void addedSubscription(TypeDescriptor descriptor, int subscriber) {
			}
			public void someSubscriptions(TypeDescriptor descriptor) {
				subscribed.countDown();
			}
			public void removedSubscription(TypeDescriptor descriptor, int subscriber) {
			}
			public void noSubscriptions(TypeDescriptor descriptor) {
			}
		});
		// The cache's live source is a client of the live server just started, so what the live
		// server sends reaches the cache.
		cache = new DataCacheProvider(io, DataflowLocator.getDataProviderFactory().createLiveDataProvider(socketType(), "live",
				URI.create("tcp://localhost:" + livePort), io, "test", "test"), null, new CacheAllFeatures(), cacheDir, 16, 4096);
		storedPort = freePort();
		startStoredServer(storedPort, cache);
		// The base client is built only after the stored server is listening on storedPort.
		client = newClient();

		// the cache takes in what comes live for the descriptors it is subscribed to
		cache.subscribe(sequence, data -> {});
		cache.subscribe(latest, data -> {});
		// Sending only after both subscriptions are in place makes sure the live server has a
		// subscriber for each descriptor before any value goes out.
		assertTrue(subscribed.await(5, TimeUnit.SECONDS));
		// Sequence n carries time n * 1000, so sequences 1, 2 and 3 have times 1000, 2000 and
		// 3000.
		for (int seq = 1; seq <= 3; seq++) {
			liveServer.send(sequence, sequenceValue(seq, seq * 1000L));
		}
		liveServer.send(latest, latestValue(objectA, 1000));
		liveServer.send(latest, latestValue(objectA, 2000));
		liveServer.send(latest, latestValue(objectB, 1500));
		// Checks the last value sent on each stream, sequence 3 at time 3000 and objectB's latest
		// value, so the tests start only after these have reached the cache.
		await(() -> cache.getSequenceInterval(sequence, 3000, 3000).sequenceInterval.getLast() == 3
				&& cache.getLatestData(latest).data.stream().anyMatch(d -> d.getIdentifier().equals(objectB)));
	}

	@AfterAll
	void stop() {
		// The io service is cancelled last, after the client and live server that use it.
		client.close();
		liveServer.cancel();
		io.cancel();
	}

	@Test
	void answersComeFromTheCache() throws Exception {
		// With times of n * 1000, the range 1000 to 3000 covers sequences 1 to 3 exactly.
		SequenceNumberResult interval = answer(f -> client.getSequenceInterval(sequence, 1000, 3000, f::complete));
		assertTrue(interval.done());
		assertEquals("1 3 1000 3000", interval.sequenceInterval.getFirst() + " " + interval.sequenceInterval.getLast() + " "
				+ interval.timeInterval.getFirst() + " " + interval.timeInterval.getLast());

		// The range asks for sequences 1 to 3 but allows only 2 values, so the answer holds 1 and
		// 2, and its intervals report just the part that was delivered.
		SequenceDataResult data = answer(f -> client.getSequenceData(sequence, new IntIntervals(1, 3), null, 2, f::complete));
		assertEquals(List.of(1L, 2L), data.data.stream().map(DataSequenceTimeBytes::getSequence).toList());
		assertEquals(new IntIntervals(1, 2).toString(), data.intervals.toString());

		LatestDataResult latestData = answer(f -> client.getLatestData(latest, null, f::complete));
		// objectA was sent twice and objectB once, so two objects are expected, with objectA at
		// its later timestamp of 2000.
		assertEquals(2, latestData.data.size());
		assertTrue(latestData.data.stream().anyMatch(d -> d.getIdentifier().equals(objectA) && d.getTimestamp() == 2000));
	}

	@Test
	void descriptorWithNoDataGetsTheEmptyAnswer() throws Exception {
		// A fresh random event id that nothing was sent for, so every kind of query must return an
		// empty answer rather than fail or time out.
		TypeDescriptor none = new TypeDescriptor(UUID.randomUUID(), 0x12);
		SequenceNumberResult interval = answer(f -> client.getSequenceInterval(none, 1000, 3000, f::complete));
		assertTrue(interval.sequenceInterval.isEmpty());
		SequenceDataResult data = answer(f -> client.getSequenceData(none, new IntIntervals(1, 3), null, 10, f::complete));
		assertTrue(data.done() && data.data.isEmpty());
		LatestDataResult latestData = answer(f -> client.getLatestData(new TypeDescriptor(none.getEvent(), 0x22), null, f::complete));
		assertTrue(latestData.data.isEmpty());
	}

	@Test
	void requestsInFlightGetTheirOwnAnswers() throws Exception {
		CompletableFuture<SequenceNumberResult> first = new CompletableFuture<>();
		CompletableFuture<SequenceNumberResult> last = new CompletableFuture<>();
		CompletableFuture<SequenceNumberResult> all = new CompletableFuture<>();
		// All three requests are sent before any answer is awaited, so each one must be matched to
		// its own reply: time 1000 gives sequence 1, time 3000 gives sequence 3, and the full
		// range spans 3000 - 1000 = 2000.
		client.getSequenceInterval(sequence, 1000, 1000, first::complete);
		client.getSequenceInterval(sequence, 3000, 3000, last::complete);
		client.getSequenceInterval(sequence, 1000, 3000, all::complete);
		assertEquals(1, first.get(5, TimeUnit.SECONDS).sequenceInterval.getLast());
		assertEquals(3, last.get(5, TimeUnit.SECONDS).sequenceInterval.getFirst());
		assertEquals(2000, all.get(5, TimeUnit.SECONDS).timeInterval.getLast() - all.get().timeInterval.getFirst());
	}

	@Test
	void requestsGoOnPastTheLastReferenceNumber() throws Exception {
		// A client of its own, so changing its counter by reflection leaves the shared client
		// untouched.
		IStoredDataProvider client = newClient();
		Field counter = client.getClass().getDeclaredField(latestRequestCounter());
		counter.setAccessible(true);
		// Starts the latest-request counter at 0xfffff; the next request must still be answered
		// with both objects.
		counter.setInt(client, 0xfffff);
		assertEquals(2, StoredDataOverTcp.<LatestDataResult>answer(f -> client.getLatestData(latest, null, f::complete)).data.size());
		client.close();
	}

	/**
	 * Each call opens a separate stored client to the stored server; the caller must close it.
	 */
	protected IStoredDataProvider newClient() throws Exception {
		return DataflowLocator.getDataProviderFactory().createStoredDataProvider(socketType(), "stored",
				URI.create("tcp://localhost:" + storedPort), io, "test", "test");
	}

	/**
	 * Waits for the answer that the request gives to the future.
	 */
	protected static <T> T answer(Consumer<CompletableFuture<T>> request) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		request.accept(result);
		return result.get(5, TimeUnit.SECONDS);
	}

	/**
	 * Polls every 10 ms and fails the test through the assertion once 5 seconds pass without the
	 * condition holding.
	 */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * Binding to port 0 lets the system pick a free port, which is read and then released for a
	 * server to bind.
	 */
	protected static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Uses the value type's own encoding; the one payload byte equals the sequence number.
	 */
	static byte[] sequenceValue(int seq, long time) {
		DataSequenceTimeBytes value = new DataSequenceTimeBytes(seq, time, new byte[] { (byte) seq });
		ByteBuffer buffer = ByteBuffer.allocate(value.size());
		value.to_buffer(buffer);
		return buffer.array();
	}

	static byte[] latestValue(UUID object, long time) {
		// Sized exactly for a 16-byte UUID, an 8-byte time and one payload byte, so array()
		// returns the whole value with nothing left over.
		ByteBuffer buffer = ByteBuffer.allocate(16 + 8 + 1);
		SerializationHelper.putUUID(buffer, object);
		buffer.putLong(time).put((byte) 1);
		return buffer.array();
	}

	/**
	 * Wraps the same bytes latestValue makes, so the record tests can build a latest result with a
	 * known identifier and timestamp.
	 */
	static DataLatestBytes latestData(UUID object, long time) {
		byte[] bytes = latestValue(object, time);
		return new DataLatestBytes(ByteBuffer.wrap(bytes), bytes.length);
	}
}
