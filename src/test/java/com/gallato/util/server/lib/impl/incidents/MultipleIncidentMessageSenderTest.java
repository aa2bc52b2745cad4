/*
 * Tests MultipleIncidentMessageSender against a Vert.x TCP event-bus bridge on loopback. One
 * consumer per address writes "address body" lines into a shared queue. Each broadcast must arrive
 * once per added destination, as the message's own toJson output, at the message type's address.
 * Disabled messages and devices the filter refuses must not arrive. The bridge and consumers start
 * once for all tests, so each test must read every message it causes, or the next test would see
 * it.
 */
package com.gallato.util.server.lib.impl.incidents;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallato.util.server.lib.impl.incidents.message.device.DevicePingMessage;
import com.gallato.util.server.lib.impl.incidents.message.device.PositionMessage;
import com.gallato.util.server.lib.impl.incidents.message.event.RecalculationDoneMessage;
import com.gallato.util.server.lib.parser.DefaultDateTimeParser;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.bridge.BridgeOptions;
import io.vertx.ext.bridge.PermittedOptions;
import io.vertx.ext.eventbus.bridge.tcp.TcpEventBusBridge;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sends through a real Vert.x TCP event-bus bridge on loopback; the consumers collect "address body" lines.
 */
class MultipleIncidentMessageSenderTest {

    private static final DefaultDateTimeParser PARSER = new DefaultDateTimeParser();
    private static Vertx vertx;
    private static int port;
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startBridge() throws Exception {
        // Binding port 0 lets the system pick a free loopback port; the socket is closed again so
        // the bridge can listen on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        vertx = Vertx.vertx();
        for (String address : new String[] {"device_ping", "device_position", "event_recalculation_done", "custom"}) {
            // Prefixing the address lets a check see both where a message went and what it held.
            vertx.eventBus().<JsonObject>consumer(address, message -> received.add(address + " " + message.body().encode()));
        }
        // The bridge permits inbound sends to any address. Waiting up to ten seconds for listen
        // makes sure it accepts connections before any test sends.
        TcpEventBusBridge.create(vertx, new BridgeOptions().addInboundPermitted(new PermittedOptions().setAddressRegex(".*")))
                .listen(port, "127.0.0.1").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @AfterAll
    static void stopBridge() throws Exception {
        // Closing Vert.x also stops the bridge and the consumers.
        vertx.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    void everyDestinationGetsEachMessageJsonAtItsAddress() throws InterruptedException {
        MultipleIncidentMessageSender sender = new MultipleIncidentMessageSender();
        // The same address added twice makes two destinations, so every broadcast below arrives
        // twice.
        sender.add("127.0.0.1", port);
        sender.add("127.0.0.1", port);
        sender.broadcastDevicePing(1000L, 7L);
        // The expected line is built with the same message class and parser, so the sent JSON must
        // equal toJson exactly.
        String ping = "device_ping " + new DevicePingMessage(1000L, 7L).toJson(PARSER).encode();
        assertEquals(ping, next());
        assertEquals(ping, next());

        sender.broadcastPosition(1001L, 7L, 999L, 59.5, 10.25, 12.5, 7, 80, 0.5F, true, 11, 242, 1, 3);
        String position = "device_position " + new PositionMessage(1001L, 7L, 999L, 59.5, 10.25, 12.5, 7, 80, 0.5F, true, 11, 242, 1, 3).toJson(PARSER).encode();
        assertEquals(position, next());
        assertEquals(position, next());

        // Sent on the caller's thread, past the queues.
        sender.broadcastRecalculationDone(1002L, "ev1", "race1");
        String done = "event_recalculation_done " + new RecalculationDoneMessage(1002L, "ev1", "race1").toJson(PARSER).encode();
        assertEquals(done, next());
        assertEquals(done, next());
        sender.stop();
    }

    @Test
    void disabledMessagesAndRefusedDevicesAreNotSent() throws InterruptedException {
        MultipleIncidentMessageSender sender = new MultipleIncidentMessageSender();
        // The filter gets the device id and timestamp and refuses device 8, so the ping for 8 is
        // dropped even while messages are enabled.
        sender.add("127.0.0.1", port, (deviceId, timestamp) -> deviceId != 8L);
        // While disabled, neither the plain broadcast nor the ping for device 7 may be sent.
        sender.disableMessages();
        sender.broadcast("custom", new JsonObject().put("n", 1));
        sender.broadcastDevicePing(1000L, 7L);
        sender.enableMessages();
        sender.broadcastDevicePing(1000L, 8L);
        sender.broadcast("custom", new JsonObject().put("n", 2));
        // One connection and one queue keep the order, so anything sent before would come first.
        assertEquals("custom {\"n\":2}", next());
        sender.stop();
    }

    private static String next() throws InterruptedException {
        // Waits up to ten seconds per message; a missing message gives null and fails the
        // comparison.
        return received.poll(10, TimeUnit.SECONDS);
    }
}
