/*
 * Exposes this instance's metrics over HTTP for Prometheus and routes incoming metric values into
 * static metric fields. configure must run first: it records the instance type and starts an
 * embedded Jetty server that serves the metrics. storeMetric then uses that recorded type to
 * decide which metric subclass each metric is cast to and which store method updates the static
 * values. Startup failures are only logged, so metric routing still works when no server is
 * listening.
 */
package com.gallato.util.server.lib.impl.metrics;

import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.server.lib.impl.metrics.dataserver.DataserverPrometheusMetrics;
import com.gallato.util.server.lib.impl.metrics.devicehandler.DeviceHandlerPrometheusMetrics;
import com.gallato.util.server.lib.metrics.IMetricsService;
import com.gallato.util.server.lib.metrics.entities.BrokerMetric;
import com.gallato.util.server.lib.metrics.entities.DataserverMetric;
import com.gallato.util.server.lib.metrics.entities.DeviceHandlerMetric;
import com.gallato.util.server.lib.metrics.entities.InstanceType;
import com.gallato.util.server.lib.metrics.entities.Metric;

import io.prometheus.client.hotspot.DefaultExports;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class PrometheusMetricsService implements IMetricsService {
    /**
     * Set by configure and read by storeMetric; it must match the kind of metrics this instance
     * reports, because every metric is cast according to it.
     */
    private InstanceType type;

    private static final Logger LOGGER = Logger.getLogger(PrometheusMetricsService.class);

    @Override
    public void configure(final Integer port, final InstanceType type) {
        // Stored before the server starts, so metrics are still routed even if startup fails
        // below.
        this.type = type;

        try {
            // A null port fails when unboxed here, and the catch below logs it like any other
            // startup failure.
            Server server = new Server(port.intValue());
            ServletContextHandler context = new ServletContextHandler();
            context.setContextPath("/");
            server.setHandler(context);
            // Mapped at the root of the root context, so any path on this port reaches this
            // servlet.
            context.addServlet(new ServletHolder(new DataserverPrometheusMetrics()), "/");
            // Registers the standard JVM collectors from the Prometheus hotspot library before the
            // server starts serving requests.
            DefaultExports.initialize();
            server.start();
            LOGGER.info(String.format("Started PrometheusMetricsService server in port %1$d", port));
        } catch (Exception e) {
            LOGGER.error(String.format("Failed to initialize PrometheusMetricsService server in port %1$d", port));
            // Only the exception message is logged, not its stack trace, and nothing is rethrown
            // to the caller.
            LOGGER.error(e.getMessage());
        }
    }

    @Override
    public void storeMetric(final Metric metric) {

        // Null until configure has run, so any metric stored earlier is dropped with this warning.
        if(null == type) {
            LOGGER.warn("Metric with type equals to null");
            return;
        }

        // Routes on the configured instance type, not on the metric itself; a metric of another
        // subclass fails the cast with a ClassCastException.
        switch(type) {
            // Broker metrics are accepted and discarded.
            case BROKER: {break;}
            case DATASERVER: {
                storeDataserverMetric((DataserverMetric) metric);
                break;
            }
            case DEVICEHANDLER: {
                storeDeviceHandlerMetric((DeviceHandlerMetric) metric);
                break;
            }
        }
    }

    private void storeDeviceHandlerMetric(DeviceHandlerMetric metric) {

        // Each case overwrites the matching static value, so only the latest report is exposed;
        // unlisted metric types are ignored, and a null metric type throws when switched on.
        switch (metric.getMetricType()) {
            case DEVICE_HANDLER_TOTAL_QUEUE_SIZE: {
                DeviceHandlerPrometheusMetrics.totalQueueSize.set(metric.getValue());
                break;
            }
            case DEVICE_HANDLER_ACK_QUEUE_SIZE: {
                DeviceHandlerPrometheusMetrics.ackQueueSize.set(metric.getValue());
                break;
            }
            case DEVICE_HANDLER_NOT_SEND_QUEUE_SIZE: {
                DeviceHandlerPrometheusMetrics.notSendQueueSize.set(metric.getValue());
                break;
            }
            case DEVICE_HANDLER_OUTDATED_QUEUE_SIZE: {
                DeviceHandlerPrometheusMetrics.outdatedQueueSize.set(metric.getValue());
                break;
            }
            case DEVICE_HANDLER_MAP_SIZE: {
                DeviceHandlerPrometheusMetrics.mapSize.set(metric.getValue());
                break;
            }
        }
    }

    private void storeBrokerMetric(BrokerMetric metric) {

        switch(metric.getMetricType()) {

        }
    }

    private void storeDataserverMetric(DataserverMetric metric) {

        switch(metric.getMetricType()) {
            case DATASERVER_TCP_STORED_CONN: {
                DataserverPrometheusMetrics.concurrentTcpStoredConnections.set(metric.getValue());
                break;
            }
            case DATASERVER_TCP_LIVE_CONN: {
                DataserverPrometheusMetrics.concurrentTcpLiveConnections.set(metric.getValue());
                break;
            }
            case DATASERVER_WEBSOCKET_CONN: {
                DataserverPrometheusMetrics.concurrentWebsocketConnections.set(metric.getValue());
                break;
            }
            case DATASERVER_EVENT_CONN: {
                // Unlike the other cases, this passes the metric's label along with its value to a
                // helper instead of setting one field directly.
                DataserverPrometheusMetrics.addEventConcurrentConnection(metric.getLabel(), metric.getValue());
                break;
            }
        }
    }
}
