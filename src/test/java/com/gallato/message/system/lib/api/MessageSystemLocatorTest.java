/*
 * Tests the client and server sockets that MessageSystemLocator hands out, over loopback TCP. A
 * Recorder implements every client and server callback and turns each call into an Event on a
 * queue, so a test can wait for callbacks in the order they happened. The tests cover a request
 * and reply where the caller's factory decodes HandleAlias records, a client reconnecting to a
 * plain socket server after a restart, two worker threads running record callbacks at once, and
 * heartbeat handling towards a raw socket that pings once and never answers. The bind address
 * property is set before any server is made so servers listen on loopback.
 */
package com.gallato.message.system.lib.api;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.dataserver.HandleAlias;
import com.gallato.data.lib.api.dataserver.LiveDataRequest;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.protocol.Ack;
import com.gallato.data.lib.api.protocol.PingReply;
import com.gallato.data.lib.api.protocol.PingRequest;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.data.lib.api.protocol.UTCTime;
import com.gallato.message.system.lib.api.client.IClientRecordCallback;
import com.gallato.message.system.lib.api.client.IClientSocket;
import com.gallato.message.system.lib.api.client.IClientStateCallback;
import com.gallato.message.system.lib.api.server.IAckProcessed;
import com.gallato.message.system.lib.api.server.IServerRecordCallback;
import com.gallato.message.system.lib.api.server.IServerSocket;
import com.gallato.message.system.lib.api.server.IServerStateCallback;
import com.gallato.message.system.lib.impl.common.RecordFactory;
import com.gallato.message.system.lib.impl.server.ServerSocket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageSystemLocatorTest {

	private static final String LOOPBACK = "127.0.0.1";
	private static final TypeDescriptor DESCRIPTOR = new TypeDescriptor(UUID.randomUUID(), 3);

	/**
	 * kind names the callback; clientId is 0 for client-side callbacks and record is null for
	 * state callbacks. Record equality covers all three fields, so tests can compare whole events.
	 */
	record Event(String kind, int clientId, IRecord record) {
	}

	/** Queues every callback of a client or a server socket. */
	static class Recorder implements IClientRecordCallback, IClientStateCallback, IServerStateCallback, IServerRecordCallback {
		private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

		/**
		 * Waits up to the given seconds; no event in that time fails the test with a message.
		 */
		Event next(long seconds) throws InterruptedException {
			final Event event = events.poll(seconds, TimeUnit.SECONDS);
			assertNotNull(event, "no callback in " + seconds + " s");
			return event;
		}

		Event next() throws InterruptedException {
			return next(5);
		}

		@Override
		public void received(IRecord record) {
			events.add(new Event("received", 0, record));
		}

		@Override
		public void receivedAck(Ack ack) {
			events.add(new Event("ack", 0, ack));
		}

		@Override
		public void connected() {
			events.add(new Event("connected", 0, null));
		}

		@Override
		public void disconnected(Exception cause) {
			// Only the kind is recorded; the cause is dropped.
			events.add(new Event("disconnected", 0, null));
		}

		@Override
		public void connected(int clientId) {
			events.add(new Event("connected", clientId, null));
		}

		@Override
		public void disconnected(int clientId) {
			events.add(new Event("disconnected", clientId, null));
		}

		@Override
		public void readRecord(int clientId, IRecord record, IAckProcessed ackProcessed) {
			events.add(new Event("read", clientId, record));
		}
	}

	@BeforeAll
	static void listenOnLoopback() {
		// Set once before any test, so every server socket made in this class binds to loopback.
		System.setProperty(ServerSocket.BIND_ADDRESS_PROPERTY, LOOPBACK);
	}

	private static int freePort() throws IOException {
		// Bound to loopback like the servers; closed before returning so a server can take the
		// port.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, InetAddress.getByName(LOOPBACK))) {
			return socket.getLocalPort();
		}
	}

	private static IClientSocket client(String name, int port, Recorder recorder, IRecordFactory factory) {
		// Connects to loopback; the fifth callback, which gets five counts, does nothing.
		return MessageSystemLocator.getClientSocketFactory().createClientSocket(name, false, false, LOOPBACK, port, recorder, recorder,
		        (total, notSent, outdated, waitingAck, devices) -> {
		        }, factory);
	}

	/** Reads one frame as a peer without the message system would, decoded by the tree's factory. */
	private static IRecord readRecord(DataInputStream in) throws IOException {
		// A frame is a RecordInfo header of fixed size followed by a body of the size the header
		// gives. readFully throws EOFException when the stream ends first, which the heartbeat
		// test relies on.
		final byte[] header = new byte[RecordInfo.size];
		in.readFully(header);
		final RecordInfo info = new RecordInfo(ByteBuffer.wrap(header));
		final byte[] body = new byte[info.getRecordSize()];
		in.readFully(body);
		return new RecordFactory(null).getRecord(info, ByteBuffer.wrap(body));
	}

	@Test
	void clientAndServerExchangeRecordsDecodedWithTheCallersFactoryFirst() throws Exception {
		final int port = freePort();
		final Recorder server = new Recorder();
		final IServerSocket serverSocket = MessageSystemLocator.getServerSocketFactory().createServerSocket("exchange", port, 1, server,
		        server, null);
		final List<IRecord> decodedByCaller = new ArrayList<>();
		final Recorder client = new Recorder();
		// Returns null for any id but HandleAlias; the Ack sent below still reaches receivedAck,
		// so a null here leaves the record to the socket's own decoding.
		final IClientSocket clientSocket = client("exchange", port, client, (info, buffer) -> {
			if (info.getId() != GallaToProtocol.Major.HandleAlias) {
				return null;
			}
			final IRecord alias = new HandleAlias(buffer);
			decodedByCaller.add(alias);
			return alias;
		});
		assertEquals("connected", client.next().kind());
		// The server's first event is its connected callback, which carries the id it gave this
		// client.
		final int clientId = server.next().clientId();

		clientSocket.sendMessage(new LiveDataRequest(DESCRIPTOR, true));
		final Event read = server.next();
		// Comparing the whole event checks the kind and the client id together with the record.
		assertEquals(new Event("read", clientId, read.record()), read);
		assertEquals(DESCRIPTOR, ((LiveDataRequest) read.record()).getDescriptor());
		assertTrue(((LiveDataRequest) read.record()).subscribe());

		// The HandleAlias is sent before the Ack, and the client's events are expected in that
		// order.
		serverSocket.sendMessage(clientId, new HandleAlias(5, DESCRIPTOR));
		serverSocket.sendMessage(clientId, new Ack(9));
		final Event alias = client.next();
		assertEquals("received", alias.kind());
		// assertSame shows the record delivered is the very object the caller's factory built.
		assertSame(decodedByCaller.get(0), alias.record());
		assertEquals(5, ((HandleAlias) alias.record()).getHandle());
		assertEquals(DESCRIPTOR, ((HandleAlias) alias.record()).getTypeDescriptor());
		final Event ack = client.next();
		assertEquals("ack", ack.kind());
		assertEquals(9, ((Ack) ack.record()).getMsn());

		// Stopping the client must produce a disconnected callback on both sides.
		clientSocket.stop();
		assertEquals("disconnected", client.next().kind());
		assertEquals(new Event("disconnected", clientId, null), server.next());
	}

	@Test
	void clientConnectsAgainAfterServerRestartAndSendsWhatWaited() throws Exception {
		final InetAddress loopback = InetAddress.getByName(LOOPBACK);
		final java.net.ServerSocket first = new java.net.ServerSocket(0, 1, loopback);
		final int port = first.getLocalPort();
		final Recorder client = new Recorder();
		final IClientSocket clientSocket = client("restart", port, client, null);
		// Accepting and closing at once gives the client its connected and then its disconnected
		// callback.
		first.accept().close();
		first.close();
		assertEquals("connected", client.next().kind());
		assertEquals("disconnected", client.next().kind());

		// Sent while no server is listening, so the message has to wait for the next connection.
		clientSocket.sendMessage(new UTCTime(42));
		// A new server on the same port; the waiting UTCTime must be the first frame the client
		// sends after reconnecting.
		try (java.net.ServerSocket second = new java.net.ServerSocket(port, 1, loopback); Socket socket = second.accept()) {
			assertEquals("connected", client.next().kind());
			final IRecord waited = readRecord(new DataInputStream(socket.getInputStream()));
			assertEquals(42, ((UTCTime) waited).getTime());
		}
		clientSocket.stop();
	}

	@Test
	void workerThreadsRunTheCallbacksAndAnswersGoToTheRightClient() throws Exception {
		final int port = freePort();
		final CyclicBarrier bothRunning = new CyclicBarrier(2);
		final Set<String> threads = ConcurrentHashMap.newKeySet();
		// One-element array so the callback can reach the server socket, which is made only after
		// the callback.
		final IServerSocket[] server = new IServerSocket[1];
		// each callback waits for the other, so both must run at once on the two workers
		final IServerRecordCallback echo = (clientId, record, ackProcessed) -> {
			try {
				bothRunning.await(5, TimeUnit.SECONDS);
			} catch (Exception e) {
				// A timeout or interrupt leaves without echoing, so the client's next then fails
				// after 5 s.
				return;
			}
			threads.add(Thread.currentThread().getName());
			// The echo goes back to the sending client's id, so client a must get 1 and client b
			// must get 2.
			server[0].sendMessage(clientId, record);
		};
		server[0] = MessageSystemLocator.getServerSocketFactory().createServerSocket("workers", port, 2, new Recorder(), echo, null);
		final Recorder a = new Recorder();
		final Recorder b = new Recorder();
		final IClientSocket clientA = client("a", port, a, null);
		final IClientSocket clientB = client("b", port, b, null);
		assertEquals("connected", a.next().kind());
		assertEquals("connected", b.next().kind());

		clientA.sendMessage(new UTCTime(1));
		clientB.sendMessage(new UTCTime(2));
		assertEquals(1, ((UTCTime) a.next().record()).getTime());
		assertEquals(2, ((UTCTime) b.next().record()).getTime());
		// The set drops repeated names, so both workers named "Worker for workers" leave one
		// element.
		assertEquals(Set.of("Worker for workers"), threads);
		clientA.stop();
		clientB.stop();
	}

	@Test
	void serverAnswersPingsWithTheirTimeAndClosesAClientThatAnswersNone() throws Exception {
		final int port = freePort();
		final Recorder server = new Recorder();
		MessageSystemLocator.getServerSocketFactory().createServerSocket("heartbeat", port, 1, server, server, null);
		try (Socket socket = new Socket(LOOPBACK, port)) {
			final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			final int clientId = server.next().clientId();
			// Written as a raw frame; the server's reply must carry back the time 1234.
			socket.getOutputStream().write(RecordWriter.allocate_and_encode(new PingRequest(1234)).array());

			// three checks 5 s apart without a reply close the connection (a first check that finds
			// the ping sent in the millisecond the Heartbeat was made counts it as answered)
			assertEquals(new Event("disconnected", clientId, null), server.next(25));
			final List<IRecord> received = new ArrayList<>();
			// The loop ends only by exception; an EOFException shows the server closed the
			// connection after the frames it sent.
			assertThrows(EOFException.class, () -> {
				while (true) {
					received.add(readRecord(in));
				}
			});
			assertTrue(received.stream().anyMatch(r -> r instanceof PingRequest));
			// Exactly one PingReply arrives, holding the time from this socket's ping.
			assertEquals(List.of(1234L), received.stream().filter(r -> r instanceof PingReply).map(r -> ((PingReply) r).getTime()).toList());
		}
	}

}
