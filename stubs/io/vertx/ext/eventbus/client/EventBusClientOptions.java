/*
 * Stand-in for EventBusClientOptions of the Vert.x event-bus bridge Java client
 * (io.vertx.ext.eventbus.client, release 1.0.0), which Maven Central does not serve. Written from
 * IncidentMessageSender's calls: only the setters it uses.
 */
package io.vertx.ext.eventbus.client;

/**
 * Where and how the client connects. SSL, trust-all and the idle timeout are kept but not used: the
 * stand-in speaks plain TCP only.
 */
public class EventBusClientOptions {

    private String host = "localhost";
    private int port;
    private int pingInterval = 5000;
    private boolean ssl;
    private boolean trustAll;
    private int idleTimeout;

    public EventBusClientOptions setHost(String host) {
        this.host = host;
        return this;
    }

    public EventBusClientOptions setPort(int port) {
        this.port = port;
        return this;
    }

    /**
     * Milliseconds between two pings while connected.
     */
    public EventBusClientOptions setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
        return this;
    }

    public EventBusClientOptions setSsl(boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    public EventBusClientOptions setTrustAll(boolean trustAll) {
        this.trustAll = trustAll;
        return this;
    }

    public EventBusClientOptions setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
        return this;
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    int getPingInterval() {
        return pingInterval;
    }
}
