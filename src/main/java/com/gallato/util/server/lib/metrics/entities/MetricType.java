package com.gallato.util.server.lib.metrics.entities;

/**
 * The kinds of metric the Prometheus service records, by instance type.
 */
public enum MetricType {
    /**
     * Names carry a DATASERVER or DEVICE_HANDLER prefix; none is prefixed for BROKER.
     */
    DATASERVER_TCP_STORED_CONN,
    DATASERVER_TCP_LIVE_CONN,
    DATASERVER_WEBSOCKET_CONN,
    DATASERVER_EVENT_CONN,
    DEVICE_HANDLER_TOTAL_QUEUE_SIZE,
    DEVICE_HANDLER_ACK_QUEUE_SIZE,
    DEVICE_HANDLER_NOT_SEND_QUEUE_SIZE,
    DEVICE_HANDLER_OUTDATED_QUEUE_SIZE,
    DEVICE_HANDLER_MAP_SIZE
}
