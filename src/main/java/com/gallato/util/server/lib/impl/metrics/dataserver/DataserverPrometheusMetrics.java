/*
 * Holds the dataserver's Prometheus gauges and serves them as a scrape servlet. Unlabeled gauges
 * for TCP live, TCP stored and websocket connection counts are public for other code to set, while
 * per-event counts go through addEventConcurrentConnection into a private gauge labeled by event
 * id. All register in the default collector registry at class load, and each GET renders the
 * servlet's registry through the Exporter configured in init.
 */
package com.gallato.util.server.lib.impl.metrics.dataserver;

import com.gallato.util.lib.api.autolog.Logger;

import io.prometheus.client.Adapter;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;
import io.prometheus.client.Predicate;
import io.prometheus.client.servlet.common.exporter.Exporter;
import io.prometheus.client.servlet.common.exporter.ServletConfigurationException;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataserverPrometheusMetrics extends HttpServlet {
	
	private static final Logger LOGGER = Logger.getLogger(DataserverPrometheusMetrics.class);
			
	/**
	 * Dataserver connections metrics
	 */
	public static final Gauge concurrentTcpLiveConnections = Gauge.build()
			.name("dataserver_concurrent_tcp_live_connections")
			.help("Concurrent dataserver TCP live connections")
			.register();
	
	public static final Gauge concurrentTcpStoredConnections = Gauge.build()
			.name("dataserver_concurrent_tcp_stored_connections")
			.help("Concurrent dataserver TCP stored connections")
			.register();

	public static final Gauge concurrentWebsocketConnections = Gauge.build()
			.name("dataserver_concurrent_websocket_connections")
			.help("Concurrent dataserver websocket connections")
			.register();

	/**
	 * Event metrics
	 */
	private static final Gauge eventConcurrentConnections = Gauge.build()
			.name("event_concurrent_connections")
			.labelNames("eventUUID")
			.help("Event concurrent connections")
			.register();
	
	private final Exporter exporter;
	
	public DataserverPrometheusMetrics() {
		this(CollectorRegistry.defaultRegistry, null);
	}

	public DataserverPrometheusMetrics(CollectorRegistry registry, Predicate<String> sampleNameFilter) {
		this.exporter = new Exporter(registry, sampleNameFilter);
	}
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		try {
			super.init(servletConfig);
			// super.init runs first so the servlet keeps its configuration before the exporter
			// reads it.
			this.exporter.init(Adapter.wrap(servletConfig));
		} catch (ServletConfigurationException e) {
			throw new ServletException(e);
		}
		
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		LOGGER.info("GET Prometheus /metrics");
		this.exporter.doGet(Adapter.wrap(req), Adapter.wrap(resp));
	}
	
	/**
	 * Each new eventId adds a labeled child series that the gauge keeps, and later calls with the
	 * same id overwrite its value; a null count throws NullPointerException before anything is
	 * set.
	 */
	public static void addEventConcurrentConnection(String eventId, Double concurrentConnections) {
		// intValue only shortens the logged number, e.g. 12.7 logs as 12 while the gauge stores
		// 12.7.
		LOGGER.warn("Event " + eventId + " concurrent connections: " + concurrentConnections.intValue());
		eventConcurrentConnections.labels(eventId).set(concurrentConnections);
	}
}
