/*
 * Runs the shared stored data checks against the asio bridge and its matching live server, and
 * adds two checks of its own. Requests the bridge takes in go through execute, which can hold them
 * back so that a test can see how many reached the server. One test shows the client keeps to the
 * request limit the server sends in its sign-in; the other talks the old layout over a raw socket.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.asio;

import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.data.lib.api.protocol.SignIn;
import com.gallato.dataflow.lib.api.live.server.ILiveDataServer;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.prov.live.tcp.server.asio.LiveDataServerTCPASIO;
import com.gallato.dataflow.lib.prov.stored.tcp.StoredDataOverTcp;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceNumberV1;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceNumberV1;
import com.gallato.dataflow.lib.spi.authentication.AllowAllPermissionsProvider;
import com.gallato.util.lib.api.Duration;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StoredDataTcpBridgeASIOTest extends StoredDataOverTcp {
	/**
	 * Passed to the bridge and expected back from the server in its sign-in reply.
	 */
	private static final int requestLimit = 2;
	private int port;
	/**
	 * While held, the requests the server takes in wait here instead of being answered.
	 */
	private List<Runnable> held = null;

	@Override
	protected String socketType() {
		return "asio";
	}

	@Override
	protected ILiveDataServer startLiveServer(int port) {
		return new LiveDataServerTCPASIO(io, new AllowAllPermissionsProvider(), port, "live", 10, 1000);
	}

	@Override
	protected void startStoredServer(int port, IStoredDataProvider provider) {
		this.port = port;
		// Requests are handed to execute, so holding them controls when answers are sent.
		new StoredDataTcpBridgeASIO(io, port, 10, requestLimit, provider, this::execute).start_accept();
	}

	private synchronized void execute(Runnable request) {
		if (held != null) {
			held.add(request);
		} else {
			new Thread(request).start();
		}
	}

	private synchronized int heldCount() {
		return held.size();
	}

	@Test
	void clientKeepsToTheRequestLimitOfTheServersSignIn() throws Exception {
		synchronized (this) {
			held = new ArrayList<>();
		}
		// a new client, whose first connection carries no request yet
		IStoredDataProvider client = newClient();
		List<CompletableFuture<LatestDataResult>> answers = new ArrayList<>();
		// One request more than the limit allows.
		for (int i = 0; i < requestLimit + 1; i++) {
			CompletableFuture<LatestDataResult> answer = new CompletableFuture<>();
			client.getLatestData(latest, null, answer::complete);
			answers.add(answer);
		}
		// Exactly requestLimit requests must reach the server while none has been answered.
		await(() -> heldCount() == requestLimit);
		// the last request waits for the next connection, so it does not reach the server yet
		Thread.sleep(100);
		assertEquals(requestLimit, heldCount());
		List<Runnable> requests;
		// Setting held to null under the lock makes the re-executed requests and any later ones
		// run at once.
		synchronized (this) {
			requests = held;
			held = null;
		}
		requests.forEach(this::execute);
		for (CompletableFuture<LatestDataResult> answer : answers) {
			// The held requests and the one the client kept back must all be answered, each with
			// both objects.
			assertEquals(2, answer.get(5, TimeUnit.SECONDS).data.size());
		}
		client.close();
	}

	@Test
	void oldLayoutAnswerCarriesTheTimeOfTheSequenceNumber() throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// Signs in by hand; the server's sign-in reply reports its request limit in custom().
			socket.getOutputStream().write(RecordWriter.allocate_and_encode(new SignIn("test", "test", 1, new Duration(10, Duration.Unit.SECONDS))).array());
			ByteBuffer signIn = read(in);
			assertEquals(requestLimit, new SignIn(new RecordInfo(signIn), signIn).custom());

			// Asks in the old layout for the first sequence at time 2000; with times of n * 1000
			// this is sequence 2, and the answer must carry its time as well.
			GetSequenceNumberV1 request = new GetSequenceNumberV1(sequence, 2000, true, null);
			request.setRefNum(9);
			socket.getOutputStream().write(RecordWriter.allocate_and_encode(request).array());
			ByteBuffer answer = read(in);
			PutSequenceNumberV1 put = new PutSequenceNumberV1(new RecordInfo(answer), answer);
			assertEquals(9, put.getRefNum());
			assertEquals(2, put.getData().sequenceInterval.getFirst());
			assertEquals(2000, put.getData().timeInterval.getFirst());
		}
	}

	@Override
	protected String latestRequestCounter() {
		// The field name the base test sets by reflection on this socket type's stored client.
		return "requestCounter";
	}

	/**
	 * Reads one record as an id int, a length int and a body of that length, then rebuilds the
	 * full record, header included, so RecordInfo and the record constructors can decode it.
	 */
	private static ByteBuffer read(DataInputStream in) throws IOException {
		int id = in.readInt();
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return ByteBuffer.allocate(8 + body.length).putInt(id).putInt(body.length).put(body).flip();
	}
}
