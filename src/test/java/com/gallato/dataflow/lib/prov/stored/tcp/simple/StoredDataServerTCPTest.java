/*
 * Runs the shared stored-data-over-TCP tests of StoredDataOverTcp against the simple socket
 * servers. The overrides give the "simple" socket type, start a LiveDataServerTCP and a
 * StoredDataServerTCP on the port they are given, and name the counter for latest-data requests.
 * Two tests of its own use the inherited client, descriptors and answer/await helpers. They check
 * that event, race and control queries get empty answers, and that a latest-data callback can be
 * collected once its answer has come.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.simple;

import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.provider.ILatestDataCallback;
import com.gallato.dataflow.lib.api.live.server.ILiveDataServer;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.prov.live.tcp.simple.LiveDataServerTCP;
import com.gallato.dataflow.lib.prov.stored.tcp.StoredDataOverTcp;
import com.gallato.model.server.lib.api.IEvent;
import com.gallato.model.server.lib.api.IRace;
import org.junit.jupiter.api.Test;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class StoredDataServerTCPTest extends StoredDataOverTcp {

	@Override
	protected String socketType() {
		return "simple";
	}

	@Override
	protected ILiveDataServer startLiveServer(int port) {
		return new LiveDataServerTCP("live", port, 2);
	}

	@Override
	protected void startStoredServer(int port, IStoredDataProvider provider) {
		// Only the construction happens here; the instance is not kept.
		new StoredDataServerTCP("stored", port, 2, provider);
	}

	@Test
	void eventRaceAndControlsAreAnswered() throws Exception {
		UUID event = sequence.getEvent();
		IEvent gotEvent = answer(f -> client.getEvent(event, f::complete));
		assertNull(gotEvent);
		List<Object> gotRace = answer(f -> client.getRace(event, sequence.getRace(), (e, r) -> f.complete(Arrays.asList(e, r))));
		// The race callback gets both the event and the race, and each is null here, so the list
		// holds two nulls.
		assertEquals(Arrays.asList(null, null), gotRace);
		List<UUID> controls = answer(f -> client.getControlsByCourseArea(event, 3, f::complete));
		assertEquals(List.of(), controls);
	}

	@Override
	protected String latestRequestCounter() {
		return "latestDataNumber";
	}

	@Test
	void anAnsweredCallbackIsNotKept() throws Exception {
		CompletableFuture<LatestDataResult> answer = new CompletableFuture<>();
		ILatestDataCallback callback = answer::complete;
		WeakReference<ILatestDataCallback> kept = new WeakReference<>(callback);
		client.getLatestData(latest, null, callback);
		answer.get(5, TimeUnit.SECONDS);
		// Dropping the local reference leaves only what the client may hold. await then runs the
		// collector again and again until the weak reference clears, which can only happen if the
		// client let go of the callback after answering.
		callback = null;
		await(() -> {
			System.gc();
			return kept.get() == null;
		});
	}
}
