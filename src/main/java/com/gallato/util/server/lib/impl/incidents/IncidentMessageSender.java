/*
 * Sends incident messages to a Vert.x event bus over TCP from a thread of its own. start() stores
 * the target and launches run(), which creates the client and then sends the messages that
 * broadcast() put on a bounded queue. Each message becomes JSON through toJson(this), with this
 * object acting as the date-time parser. broadcastSync() skips the queue and sends on the caller's
 * thread, using the client that run() created.
 */
package com.gallato.util.server.lib.impl.incidents;

import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.server.lib.incidents.IIncidentForwarder;
import com.gallato.util.server.lib.incidents.IIncidentMessage;
import com.gallato.util.server.lib.parser.DefaultDateTimeParser;
import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.ext.eventbus.client.EventBusClient;
import io.vertx.ext.eventbus.client.EventBusClientOptions;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class IncidentMessageSender extends DefaultDateTimeParser implements Runnable, IDateTimeParser {
    private static final Logger LOGGER = Logger.getLogger(IncidentMessageSender.class);
    private static final String UTF8 = "UTF-8";

    private String host = "localhost";
    private int port = 8890;
    private boolean isEnabled = true;
    private EventBusClient eventBusClient;
    /**
     * Once 10000 messages are waiting, put() in broadcast blocks the caller until the sender
     * thread frees space.
     */
    private final BlockingQueue<IIncidentMessage> queue = new ArrayBlockingQueue<>(10000);
    /**
     * Volatile so that a stop() on another thread is seen by the run loop.
     */
    private volatile boolean isRunning = true;
    private IIncidentForwarder incidentForwarder;
    private Thread thread;

    public void start(String host, int port, IIncidentForwarder incidentForwarder) {
        this.host = host;
        this.port = port;
        this.incidentForwarder = incidentForwarder;
        thread = new Thread(this, "Incidents message sender" + host + ":" + port);
        thread.start();
    }

    private void reconnect() {
        LOGGER.info(String.format("Connecting to the incidents bus in %1$s:%2$d", host, port));
        // The client pings every 30 seconds and has a 60-second idle timeout, both given in
        // milliseconds.
        EventBusClientOptions baseOptions = new EventBusClientOptions().setHost(host).setPort(port).setPingInterval(30 * 1000)
                .setSsl(false).setTrustAll(false).setIdleTimeout(60 * 1000);
        eventBusClient = EventBusClient.tcp(baseOptions);
        LOGGER.info(String.format("Connected to the incidents bus in %1$s:%2$d", host, port));
    }

    @Override
    public void run() {
        reconnect();
        try {
            while (isRunning) {
                // take() blocks until a message arrives or stop() interrupts the thread.
                IIncidentMessage message = queue.take();
                try {
                    // A failure is logged and the loop goes on, so one bad message drops only
                    // itself.
                    eventBusClient.send(message.getType(), message.toJson(this));
                } catch (Exception e) {
                    LOGGER.error("Error sending a message to the event bus", e);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt, as from stop(), ends the sender thread, and queued messages are left unsent.
            LOGGER.error("Incidents queue aborted", e);
        }
        LOGGER.info("Incidents message sender stopped");
    }

    public void stop() {
        this.isRunning = false;
        // The interrupt wakes a thread blocked in take(), which a flag change alone would not do.
        thread.interrupt();
    }

    public void enableMessages() {
        this.isEnabled = true;
    }

    public void disableMessages() {
        this.isEnabled = false;
    }

    public void broadcast(IIncidentMessage message) {
        if (!isEnabled) {
            return;
        }
        try {
            queue.put(message);
        } catch (InterruptedException e) {
            LOGGER.error("Error adding message to the incidents queue", e);
            // Restores the caller's interrupt flag; the message is dropped.
            Thread.currentThread().interrupt();
        }
    }

    public void broadcast(IIncidentMessage message, long deviceId, long timeStamp) {
        if (!isEnabled) {
            return;
        }
        // With no forwarder every message is queued; otherwise the forwarder decides per device
        // and timestamp whether the message is dropped.
        if (incidentForwarder != null && !incidentForwarder.canBeForwarded(deviceId, timeStamp)) {
            return;
        }
        try {
            queue.put(message);
        } catch (InterruptedException e) {
            LOGGER.error("Error adding message to the incidents queue", e);
            Thread.currentThread().interrupt();
        }
    }

    public void broadcastSync(IIncidentMessage message) {
        if (!isEnabled) {
            return;
        }
        try {
            eventBusClient.send(message.getType(), message.toJson(this));
        } catch (Exception e) {
            LOGGER.error("Error sending a message to the event bus", e);
        }
    }

}
