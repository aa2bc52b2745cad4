/*
 * Runs DataServer.main end to end on free ports, with an IO service thread, an upstream live
 * server of the socket type under test, and clients on the data server's live and stored ports. A
 * downstream subscription must make the data server subscribe upstream; the ISubscriptionInfo hook
 * puts each such descriptor on a queue that feed waits on before sending. Sequence and latest
 * values fed upstream are then read back through the stored provider. Last, the metrics endpoint
 * is polled until it shows the live client count. A second test checks that a bad parameter makes
 * main return instead of hanging.
 */
package com.gallato.dataserver;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.sequence.DataSequenceTimeBytes;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.dataflow.lib.api.DataProviderFactory;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.live.server.ILiveDataServer;
import com.gallato.dataflow.lib.api.live.server.ISubscriptionInfo;
import com.gallato.dataflow.lib.api.statistics.ClientType;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.prov.live.tcp.server.asio.LiveDataServerTCPASIO;
import com.gallato.dataflow.lib.prov.live.tcp.simple.LiveDataServerTCP;
import com.gallato.dataflow.lib.spi.authentication.AllowAllPermissionsProvider;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.serialize.SerializationHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The data server as its main starts it, between an upstream live data server fed by the test and
 * clients made through the DataflowLocator.
 */
class DataServerTest {
	private static final Logger logger = Logger.getLogger(DataServerTest.class);
	private static final UUID object = UUID.randomUUID();

	@ParameterizedTest
	@ValueSource(strings = { "asio", "simple" })
	void servesUpstreamValuesLiveAndStored(String socketType, @TempDir File cache) throws Exception {
		IOService io = new IOService();
		Asio.keepRunning(io);
		new Thread(() -> Asio.runIOService(io, logger), "test io").start();
		int upstreamPort = freePort(), livePort = freePort(), storedPort = freePort(), metricsPort = freePort();
		// The upstream server matches the socket type under test; the asio one runs on the shared
		// io service.
		ILiveDataServer upstream = socketType.equals("simple") ? new LiveDataServerTCP("Upstream", upstreamPort, 1)
				: new LiveDataServerTCPASIO(io, new AllowAllPermissionsProvider(), upstreamPort, "Upstream", 10, 100);
		BlockingQueue<TypeDescriptor> subscribedUpstream = new LinkedBlockingQueue<>();
		// Only someSubscriptions records anything, so each entry on the queue marks a descriptor
		// that gained its first subscriber upstream.
		upstream.addSubscriptionInfo(new ISubscriptionInfo() {
			public void someSubscriptions(TypeDescriptor descriptor) {
				subscribedUpstream.add(descriptor);
			}
			public void noSubscriptions(TypeDescriptor descriptor) {
			}
			public void addedSubscription(TypeDescriptor descriptor, int subscriber) {
			}
			public void removedSubscription(TypeDescriptor descriptor, int subscriber) {
			}
		});
		// main runs on a daemon thread so a server that keeps running does not hold the JVM open.
		// Failures are only logged, so a server that fails to start shows up as timeouts in the
		// assertions below.
		Thread server = new Thread(() -> {
			try {
				DataServer.main(new String[] { "socket=" + socketType, "live=tcp://localhost:" + upstreamPort, "liveport=" + livePort,
						"storedport=" + storedPort, "metricsport=" + metricsPort, "cache=" + cache, "monitor=3600" });
			} catch (Exception e) {
				logger.error("DataServer", e);
			}
		}, "data server");
		server.setDaemon(true);
		server.start();

		DataProviderFactory factory = DataflowLocator.getDataProviderFactory();
		ILiveDataProvider live = factory.createLiveDataProvider(socketType, "client", URI.create("tcp://localhost:" + livePort), io, "test", "test");
		// Random event and race ids keep runs apart; the latest descriptor shares both with the
		// sequence descriptor.
		TypeDescriptor sequence = new TypeDescriptor(UUID.randomUUID(), UUID.randomUUID(), 0x11);
		TypeDescriptor latest = new TypeDescriptor(sequence.getEvent(), sequence.getRace(), 0x21);
		// Value n has time n * 1000, so after feed returns last, the stored data must reach
		// sequence last at time last * 1000; for last = 3 that is time 3000.
		int last = feed(upstream, live, subscribedUpstream, sequence, seq -> sequenceValue(seq, seq * 1000L));
		int lastLatest = feed(upstream, live, subscribedUpstream, latest, seq -> latestValue(seq * 1000L));

		IStoredDataProvider stored = factory.createStoredDataProvider(socketType, "client", URI.create("tcp://localhost:" + storedPort), io, "test", "test");
		// The time range starts at 1000, the time of value 1, and ends at the last fed time, so
		// the interval must end at sequence last.
		SequenceNumberResult interval = stored.getSequenceInterval(sequence, 1000, last * 1000L);
		assertEquals(last, interval.sequenceInterval.getLast());
		assertEquals(last * 1000L, interval.timeInterval.getLast());
		SequenceDataResult data = stored.getSequenceData(sequence, new IntIntervals(last - 1, last), 10);
		assertEquals(List.of(last - 1L, (long) last), data.data.stream().map(DataSequenceTimeBytes::getSequence).toList());
		LatestDataResult latestData = stored.getLatestData(latest);
		// Every latest value carries the same object UUID, so one entry is expected, with the time
		// of the last value fed.
		assertEquals(1, latestData.data.size());
		assertEquals(lastLatest * 1000L, latestData.data.iterator().next().getTimestamp());

		// the metrics show the live connections that the servers report
		long end = System.currentTimeMillis() + 5000;
		String shown;
		// Polls every 100 ms for up to 5 s and stops once the statistics service counts a live
		// client and the metrics text shows that count as a float, for example "… connections
		// 1.0".
		do {
			Thread.sleep(100);
			int count = DataflowLocator.getStatisticsService().getClientCount(ClientType.TCP_Live);
			shown = new String(new URL("http://localhost:" + metricsPort + "/metrics").openStream().readAllBytes());
			if (count > 0 && shown.contains("dataserver_concurrent_tcp_live_connections " + count + ".0")) {
				break;
			}
		} while (System.currentTimeMillis() < end);
		// Holds only when the loop broke before the deadline; the last metrics text read is the
		// failure message.
		assertTrue(System.currentTimeMillis() < end, shown);
	}

	@Test
	void badParameterStartsNothing() {
		// main must return or throw within 10 s when liveport is not a number.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> DataServer.main(new String[] { "liveport=abc" }));
	}

	/**
	 * Sends values for the descriptor upstream until the client receives one through the data server,
	 * then one more; returns the number of the last one, which the client must have got.
	 */
	private static int feed(ILiveDataServer upstream, ILiveDataProvider client, BlockingQueue<TypeDescriptor> subscribedUpstream,
			TypeDescriptor descriptor, IntFunction<byte[]> value) throws Exception {
		BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		// Subscribing before sending means no value can pass the client unseen; the poll then
		// waits up to 10 s for the upstream subscription.
		client.subscribe(descriptor, received::add);
		assertEquals(descriptor, subscribedUpstream.poll(10, TimeUnit.SECONDS));
		int seq = 0;
		// Sends one value every 100 ms, at most 100 of them, until the first reaches the client;
		// the extra send after the loop gives a value known to be sent after delivery was running.
		while (received.isEmpty() && seq < 100) {
			upstream.send(descriptor, value.apply(++seq));
			Thread.sleep(100);
		}
		upstream.send(descriptor, value.apply(++seq));
		byte[] got;
		// Earlier values may still be queued, so they are skipped until the final one arrives; a 5
		// s poll that returns null ends the loop and fails the assertion.
		do {
			got = received.poll(5, TimeUnit.SECONDS);
		} while (got != null && !Arrays.equals(got, value.apply(seq)));
		assertArrayEquals(value.apply(seq), got);
		return seq;
	}

	private static byte[] sequenceValue(int seq, long time) {
		DataSequenceTimeBytes value = new DataSequenceTimeBytes(seq, time, new byte[] { (byte) seq });
		ByteBuffer buffer = ByteBuffer.allocate(value.size());
		value.to_buffer(buffer);
		return buffer.array();
	}

	private static byte[] latestValue(long time) {
		// 16 bytes for the object UUID, 8 for the time and 1 for the payload byte, 25 in all.
		ByteBuffer buffer = ByteBuffer.allocate(16 + 8 + 1);
		SerializationHelper.putUUID(buffer, object);
		return buffer.putLong(time).put((byte) 1).array();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed so a server can bind
		// that port afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
