/*
 * Stand-in for EventBusClient of the Vert.x event-bus bridge Java client
 * (io.vertx.ext.eventbus.client, release 1.0.0), which Maven Central does not serve. Written from
 * IncidentMessageSender's calls: a plain TCP client of the Vert.x TCP event-bus bridge. Each frame
 * is a 4-byte big-endian length and then the JSON message.
 */
package io.vertx.ext.eventbus.client;

import io.vertx.core.json.JsonObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Connects on the first send and again on the send after a failed write; a failed write throws
 * ClientException and the message is lost. While connected it pings every ping interval. What the
 * bridge sends back (pongs, errors) is read and dropped.
 */
public class EventBusClient {

    private final EventBusClientOptions options;
    private Socket socket;
    private DataOutputStream out;

    private EventBusClient(EventBusClientOptions options) {
        this.options = options;
        // This stub has no close(), unlike the Vert.x client, so this ping thread starts before
        // any connection and runs until the JVM exits.
        ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Event bus ping " + options.getHost() + ":" + options.getPort());
            thread.setDaemon(true);
            return thread;
        });
        pinger.scheduleAtFixedRate(this::ping, options.getPingInterval(), options.getPingInterval(), TimeUnit.MILLISECONDS);
    }

    public static EventBusClient tcp(EventBusClientOptions options) {
        return new EventBusClient(options);
    }

    public synchronized void send(String address, Object body) {
        if (socket == null) {
            connect();
        }
        write(new JsonObject().put("type", "send").put("address", address).put("body", body));
    }

    private synchronized void ping() {
        if (socket != null) {
            try {
                write(new JsonObject().put("type", "ping"));
            } catch (ClientException e) {
                // The next send connects again.
            }
        }
    }

    private void connect() {
        InputStream in;
        try {
            socket = new Socket(options.getHost(), options.getPort());
            out = new DataOutputStream(socket.getOutputStream());
            in = socket.getInputStream();
        } catch (IOException e) {
            close();
            throw new ClientException(e);
        }
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                while (in.read(buffer) >= 0) {
                    // Replies are not used.
                }
            } catch (IOException e) {
                // The socket was closed.
            }
        }, "Event bus reader " + options.getHost() + ":" + options.getPort());
        reader.setDaemon(true);
        reader.start();
    }

    private void write(JsonObject frame) {
        byte[] bytes = frame.encode().getBytes(StandardCharsets.UTF_8);
        try {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            close();
            throw new ClientException(e);
        }
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
        socket = null;
        out = null;
    }
}
