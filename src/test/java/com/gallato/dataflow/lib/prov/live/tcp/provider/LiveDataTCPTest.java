/*
 * Runs the live data servers of the simple and asio kinds against clients of the same kind made
 * through DataflowLocator, over loopback, on one IOService run by a background thread. Heard turns
 * values, connection changes and first or last subscriptions into strings on a blocking queue, and
 * the test thread blocks on await until an expected string, checking what came before it. server
 * must be called before client and subscribed, since it sets the socket type they read. Every
 * server and client made is kept in a list so that stop closes clients, cancels servers and then
 * cancels the service.
 */
package com.gallato.dataflow.lib.prov.live.tcp.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.live.IConnectionListener;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.live.server.ILiveDataServer;
import com.gallato.dataflow.lib.api.live.server.ISubscriptionInfo;
import com.gallato.dataflow.lib.prov.live.tcp.provider.asio.LiveDataClientTCPASIO;
import com.gallato.dataflow.lib.prov.live.tcp.server.asio.LiveDataServerTCPASIO;
import com.gallato.dataflow.lib.prov.live.tcp.simple.LiveDataServerTCP;
import com.gallato.dataflow.lib.spi.authentication.AllowAllPermissionsProvider;
import com.gallato.dataflow.lib.spi.authentication.IClientPermissions;
import com.gallato.dataflow.lib.spi.authentication.IClientPermissionsProvider;
import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Live data servers of both socket types with clients made through DataflowLocator, on loopback.
 */
class LiveDataTCPTest {

    private static final String LOOPBACK = "127.0.0.1";
    /**
     * Each descriptor has random event and race ids; its type number, 1 to 4, is what appears in
     * the event strings, as in "1=x" or "first 2".
     */
    private static final TypeDescriptor A = descriptor(1), B = descriptor(2), C = descriptor(3), D = descriptor(4);

    private IOService io;
    /**
     * Set by server() and read by client() and subscribed().
     */
    private String socketType;
    private final List<ILiveDataServer> servers = new ArrayList<>();
    private final List<ILiveDataProvider> clients = new ArrayList<>();

    private static TypeDescriptor descriptor(int type) {
        return new TypeDescriptor(UUID.randomUUID(), UUID.randomUUID(), type);
    }

    /** Events in the order they were heard: values, connection changes, subscription changes. */
    private static class Heard implements IConnectionListener, ISubscriptionInfo {
        /**
         * Filled by handlers on the IO thread and drained by the test thread, so a blocking queue
         * hands the strings over.
         */
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        /**
         * Values become "type=text" and readiness "ready type", both tagged with the descriptor
         * the listener was made for.
         */
        ILiveDataListener listener(TypeDescriptor descriptor) {
            return new ILiveDataListener() {
                @Override
                public void liveData(byte[] data) {
                    events.add(descriptor.getType() + "=" + new String(data));
                }

                @Override
                public void liveDataReady() {
                    events.add("ready " + descriptor.getType());
                }
            };
        }

        /** Takes events until the expected one and returns those taken before it. */
        List<String> await(String expected) throws InterruptedException {
            List<String> before = new ArrayList<>();
            while (true) {
                // Each event gets up to 10 seconds; a null from poll fails the test with what was
                // seen so far. Events after the expected one stay queued for the next await.
                String event = events.poll(10, TimeUnit.SECONDS);
                assertNotNull(event, "waited for " + expected + " after " + before);
                if (event.equals(expected)) {
                    return before;
                }
                before.add(event);
            }
        }

        /** The values taken before the expected event. */
        List<String> valuesBefore(String expected) throws InterruptedException {
            // Only value strings contain "=", so ready events are dropped from the result.
            return await(expected).stream().filter(e -> e.contains("=")).toList();
        }

        /**
         * Returns null when nothing arrives within the given milliseconds.
         */
        String next(long millis) throws InterruptedException {
            return events.poll(millis, TimeUnit.MILLISECONDS);
        }

        @Override
        public void connected() {
            events.add("connected");
        }

        @Override
        public void disconnected() {
            events.add("disconnected");
        }

        /**
         * Connect errors, and the per-subscriber adds and removes below, are not recorded; only
         * the first and last subscription of a descriptor are.
         */
        @Override
        public void connectError(String message) {
        }

        @Override
        public void addedSubscription(TypeDescriptor descriptor, int subscriber) {
        }

        @Override
        public void someSubscriptions(TypeDescriptor descriptor) {
            events.add("first " + descriptor.getType());
        }

        @Override
        public void removedSubscription(TypeDescriptor descriptor, int subscriber) {
        }

        @Override
        public void noSubscriptions(TypeDescriptor descriptor) {
            events.add("last " + descriptor.getType());
        }
    }

    @BeforeEach
    void runIOService() {
        io = new IOService();
        Asio.keepRunning(io);
        // The service runs on its own thread so the test thread can block on the queues while the
        // handlers run.
        new Thread(() -> Asio.runIOService(io, Logger.getLogger(LiveDataTCPTest.class))).start();
    }

    @AfterEach
    void stop() {
        // Clients are closed before servers are cancelled, and the service is cancelled last.
        clients.forEach(ILiveDataProvider::close);
        servers.forEach(ILiveDataServer::cancel);
        io.cancel();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port on loopback; the socket is closed on return so
        // the server can bind that port.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, InetAddress.getByName(LOOPBACK))) {
            return socket.getLocalPort();
        }
    }

    private ILiveDataServer server(String socketType, int port, IClientPermissionsProvider permissions, int connectionsLimit,
            Heard info) {
        this.socketType = socketType;
        // The simple server takes neither the permissions nor the connection limit, so tests of
        // those run on asio only.
        ILiveDataServer server = socketType.equals("simple") ? new LiveDataServerTCP("test", port, 1)
                : new LiveDataServerTCPASIO(io, permissions, port, "test", connectionsLimit, 200);
        server.addSubscriptionInfo(info);
        servers.add(server);
        return server;
    }

    private ILiveDataProvider client(int port, Heard connection) throws Exception {
        // The client connects by the name localhost, while the port was found on 127.0.0.1.
        ILiveDataProvider client = DataflowLocator.getDataProviderFactory().createLiveDataProvider(socketType, "test",
                URI.create("tcp://localhost:" + port), io, "group", "tester");
        client.addConnectionListener(connection);
        clients.add(client);
        return client;
    }

    /**
     * Waits until the server has the descriptor's first subscriber; on the simple stack also until
     * the client has the handle, which that server sends after telling the subscription info.
     */
    private void subscribed(Heard info, Heard values, TypeDescriptor descriptor) throws InterruptedException {
        info.await("first " + descriptor.getType());
        if (socketType.equals("simple")) {
            values.await("ready " + descriptor.getType());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "simple", "asio" })
    void clientReceivesTheValuesOfItsSubscriptionsUntilItUnsubscribes(String socketType) throws Exception {
        int port = freePort();
        Heard info = new Heard(), connection = new Heard(), values = new Heard();
        ILiveDataServer server = server(socketType, port, new AllowAllPermissionsProvider(), 10, info);
        ILiveDataProvider client = client(port, connection);
        ILiveDataListener a = values.listener(A), b = values.listener(B);

        // Each subscription is awaited before the next, so A is in place before B is asked for.
        client.subscribe(A, a);
        subscribed(info, values, A);
        client.subscribe(B, b);
        subscribed(info, values, B);
        // z goes last so that its arrival marks that x and y, in that order, were delivered before
        // it.
        server.send(A, "x".getBytes());
        server.send(B, "y".getBytes());
        server.send(A, "z".getBytes());
        // The connection listener is checked only after the values, so its event may have been
        // queued well before this.
        connection.await("connected");
        assertEquals(List.of("1=x", "2=y"), values.valuesBefore("1=z"));

        client.unsubscribe(A, a);
        info.await("last 1");
        // With A unsubscribed and the server hearing its last subscriber gone, the value sent on A
        // must reach nobody: nothing may come before "2=w".
        server.send(A, "after".getBytes());
        server.send(B, "w".getBytes());
        assertEquals(List.of(), values.valuesBefore("2=w"));

        client.unsubscribe(B, b);
        info.await("last 2");
        // Only the simple client needs an explicit close before it reports being disconnected; the
        // asio client is expected to disconnect once its last subscription is gone.
        if (socketType.equals("simple")) {
            client.close();
        }
        connection.await("disconnected");
    }

    @ParameterizedTest
    @ValueSource(strings = { "simple", "asio" })
    void valuesReachTheirDescriptorWhenAHandleIsUsedAgain(String socketType) throws Exception {
        int port = freePort();
        Heard info = new Heard(), values = new Heard();
        ILiveDataServer server = server(socketType, port, new AllowAllPermissionsProvider(), 10, info);
        ILiveDataProvider client = client(port, new Heard());
        ILiveDataListener b = values.listener(B);

        client.subscribe(A, values.listener(A));
        client.subscribe(B, b);
        client.subscribe(C, values.listener(C));
        // Only C is awaited; await passes over "first 1" and "first 2", and on the simple stack
        // over the ready events of A and B.
        subscribed(info, values, C);
        client.unsubscribe(B, b);
        info.await("last 2");
        // D is subscribed after B's handle has been freed, so it may be given B's old handle; its
        // values and C's must still reach their own listeners.
        client.subscribe(D, values.listener(D));
        subscribed(info, values, D);
        server.send(D, "d".getBytes());
        server.send(C, "c".getBytes());
        // A is sent last and marks the end of what D and C delivered.
        server.send(A, "a".getBytes());
        assertEquals(List.of("4=d", "3=c"), values.valuesBefore("1=a"));
    }

    @Test
    void asioClientGetsTheTimeOfTheServer() throws Exception {
        int port = freePort();
        server("asio", port, new AllowAllPermissionsProvider(), 10, new Heard());
        ILiveDataProvider client = client(port, new Heard());
        BlockingQueue<long[]> times = new LinkedBlockingQueue<>();
        long before = TimeUtils.getUTCTime();

        client.getTimeOfServer((time, uncertainty) -> times.add(new long[] { time, uncertainty }));
        long[] time = times.poll(10, TimeUnit.SECONDS);
        long after = TimeUtils.getUTCTime();

        assertNotNull(time);
        // Client and server read the same machine's clock, so the server's time must lie between
        // the two local readings, with the reported uncertainty added to the upper bound.
        assertTrue(before <= time[0] && time[0] <= after + time[1], before + " " + time[0] + " " + after);
    }

    /** Refuses the first sign-in and every subscription to C. */
    private static class Refusing implements IClientPermissionsProvider, IClientPermissions {
        /**
         * Counts the calls to mayConnect, one for each sign-in the server checks.
         */
        final AtomicInteger signIns = new AtomicInteger();

        @Override
        public IClientPermissions getPermissions(String signInGroup) {
            return this;
        }

        @Override
        public Pair<String, Short> mayConnect() {
            // The first call returns a message and a code to refuse; null lets every later sign-in
            // in.
            return signIns.incrementAndGet() == 1 ? Pair.make("Not yet", (short) 1) : null;
        }

        @Override
        public String maySubscribeTo(TypeDescriptor descriptor, int serialNumber) {
            // A message refuses the subscription to C; null allows any other descriptor.
            return descriptor.equals(C) ? "Not C" : null;
        }

        @Override
        public int getPriority() {
            return 0;
        }
    }

    @Test
    void asioServerRefusesWhatThePermissionsDeny() throws Exception {
        int port = freePort();
        Heard info = new Heard(), values = new Heard();
        Refusing permissions = new Refusing();
        ILiveDataServer server = server("asio", port, permissions, 10, info);
        ILiveDataProvider client = client(port, new Heard());

        // C is asked for first, yet "first 1" must be the very first subscription event, so C
        // never reaches the server's subscriptions.
        client.subscribe(C, values.listener(C));
        client.subscribe(A, values.listener(A));
        assertEquals(List.of(), info.await("first 1"));
        // Two sign-ins mean the client came back once after the refusal.
        assertEquals(2, permissions.signIns.get());
        server.send(C, "c".getBytes());
        server.send(A, "a".getBytes());
        // The value sent on C must not arrive before A's.
        assertEquals(List.of(), values.valuesBefore("1=a"));
    }

    @Test
    void asioClientWithoutReconnectAnswersATimeQueryAfterALinkDroppedWhileOneWasPending() throws Exception {
        int port = freePort();
        Refusing permissions = new Refusing();
        server("asio", port, permissions, 10, new Heard());
        // Made directly rather than through DataflowLocator, so the third argument can be false.
        LiveDataClientTCPASIO client = new LiveDataClientTCPASIO(io, new InetSocketAddress(LOOPBACK, port), false, "group",
                "tester");
        clients.add(client);
        BlockingQueue<long[]> times = new LinkedBlockingQueue<>();

        client.getTimeOfServer((time, uncertainty) -> times.add(new long[] { time, uncertainty }));
        // Waits until the refused sign-in has happened and the client has dropped back to
        // NotConnected.
        while (permissions.signIns.get() == 0 || client.getState() != LiveDataClientTCPASIO.State.NotConnected) {
            Thread.sleep(10);
        }
        // This second query is made on a client that is no longer connected while the first one
        // was left pending.
        client.getTimeOfServer((time, uncertainty) -> times.add(new long[] { time, uncertainty }));

        // Only one answer is taken, so either query being answered passes.
        assertNotNull(times.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void asioServerAcceptsNoMoreThanItsConnectionLimit() throws Exception {
        int port = freePort();
        Heard info = new Heard();
        // A connection limit of 1 lets only one client in at a time.
        server("asio", port, new AllowAllPermissionsProvider(), 1, info);
        ILiveDataProvider first = client(port, new Heard());
        ILiveDataProvider second = client(port, new Heard());
        ILiveDataListener a = data -> {
        };

        first.subscribe(A, a);
        info.await("first 1");
        second.subscribe(B, data -> {
        });
        // Any other event, or nothing within 300 ms, passes; only the second client's subscription
        // arriving here fails.
        assertNotEquals("first 2", info.next(300));
        first.unsubscribe(A, a);
        // Once A is dropped, "last 1" must be the only event heard before the second client's
        // subscription reaches the server.
        assertEquals(List.of("last 1"), info.await("first 2"));
    }
}
