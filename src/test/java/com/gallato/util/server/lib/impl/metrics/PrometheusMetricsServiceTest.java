/*
 * Tests PrometheusMetricsService end to end. configure, with a port and instance type, starts an
 * HTTP endpoint, and storeMetric sets gauges. The test reads /metrics as Prometheus exposition
 * text. Each metric type maps to one gauge name, per-event counts carry an eventUUID label, and
 * JVM metrics appear alongside. A metric stored before configure is dropped.
 */
package com.gallato.util.server.lib.impl.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallato.util.server.lib.metrics.entities.DataserverMetric;
import com.gallato.util.server.lib.metrics.entities.DeviceHandlerMetric;
import com.gallato.util.server.lib.metrics.entities.InstanceType;
import com.gallato.util.server.lib.metrics.entities.MetricType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PrometheusMetricsServiceTest {

    @Test
    void dataserverMetricsAreServedWithTheJvmMetrics() throws IOException {
        PrometheusMetricsService service = new PrometheusMetricsService();
        int port = freePort();
        service.configure(port, InstanceType.DATASERVER);
        // Each store sets the current value, which is exported as a double such as 3.0.
        service.storeMetric(new DataserverMetric(MetricType.DATASERVER_TCP_LIVE_CONN, 3, null));
        service.storeMetric(new DataserverMetric(MetricType.DATASERVER_TCP_STORED_CONN, 4, null));
        service.storeMetric(new DataserverMetric(MetricType.DATASERVER_WEBSOCKET_CONN, 5, null));
        // Event connections are labelled by event id, so two events give two separate series.
        service.storeMetric(new DataserverMetric(MetricType.DATASERVER_EVENT_CONN, 6, "ev-1"));
        service.storeMetric(new DataserverMetric(MetricType.DATASERVER_EVENT_CONN, 2, "ev-2"));

        String text = get(port);
        // A newline on each side matches a whole line, so a longer name or a different value
        // cannot pass.
        assertTrue(text.contains("\ndataserver_concurrent_tcp_live_connections 3.0\n"), text);
        assertTrue(text.contains("\ndataserver_concurrent_tcp_stored_connections 4.0\n"), text);
        assertTrue(text.contains("\ndataserver_concurrent_websocket_connections 5.0\n"), text);
        assertTrue(text.contains("\nevent_concurrent_connections{eventUUID=\"ev-1\",} 6.0\n"), text);
        assertTrue(text.contains("\nevent_concurrent_connections{eventUUID=\"ev-2\",} 2.0\n"), text);
        // Only the heap line's prefix is matched, because its value changes from run to run.
        assertTrue(text.contains("\njvm_memory_bytes_used{area=\"heap\",}"), text);
    }

    @Test
    void deviceHandlerMetricsAreServedAndNothingIsStoredBeforeConfigure() throws IOException {
        PrometheusMetricsService service = new PrometheusMetricsService();
        // Stored before configure, so 99 must not appear: the map-size gauge reads 0.0 afterwards.
        service.storeMetric(new DeviceHandlerMetric(MetricType.DEVICE_HANDLER_MAP_SIZE, 99));
        int port = freePort();
        service.configure(port, InstanceType.DEVICEHANDLER);
        service.storeMetric(new DeviceHandlerMetric(MetricType.DEVICE_HANDLER_TOTAL_QUEUE_SIZE, 10));
        service.storeMetric(new DeviceHandlerMetric(MetricType.DEVICE_HANDLER_ACK_QUEUE_SIZE, 11));
        service.storeMetric(new DeviceHandlerMetric(MetricType.DEVICE_HANDLER_NOT_SEND_QUEUE_SIZE, 12));
        service.storeMetric(new DeviceHandlerMetric(MetricType.DEVICE_HANDLER_OUTDATED_QUEUE_SIZE, 13));

        String text = get(port);
        assertTrue(text.contains("\ndevicehandler_total_queue_size 10.0\n"), text);
        assertTrue(text.contains("\ndevicehandler_ack_queue_size 11.0\n"), text);
        assertTrue(text.contains("\ndevicehandler_not_send_queue_size 12.0\n"), text);
        assertTrue(text.contains("\ndevicehandler_outdated_queue_size 13.0\n"), text);
        assertTrue(text.contains("\ndevicehandler_map_size 0.0\n"), text);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a free loopback port; the socket is closed again before
        // the service binds it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static String get(int port) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/metrics").openConnection();
        // getResponseCode sends the request; anything but 200 fails the test before the body is
        // read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
