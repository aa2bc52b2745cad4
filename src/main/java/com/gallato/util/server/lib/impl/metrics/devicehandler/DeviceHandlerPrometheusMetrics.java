/*
 * Holds the device handler's Prometheus gauges and serves them as a scrape servlet. Five public
 * gauges, four for parts of the queue (total, ACK, not-send, outdated) and one for the size of the
 * devices map, are registered in the default collector registry at class load and set directly by
 * other code. Each GET renders the servlet's registry through the Prometheus Exporter that init
 * configures from the servlet settings.
 */
package com.gallato.util.server.lib.impl.metrics.devicehandler;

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

public class DeviceHandlerPrometheusMetrics extends HttpServlet {
	
	private static final Logger LOGGER = Logger.getLogger(DeviceHandlerPrometheusMetrics.class);
			
	/**
	 * Device handler metrics
	 */
	public static final Gauge totalQueueSize = Gauge.build()
			.name("devicehandler_total_queue_size")
			.help("Total size of the device handler queue")
			.register();

	public static final Gauge ackQueueSize = Gauge.build()
			.name("devicehandler_ack_queue_size")
			.help("ACK size of the device handler queue")
			.register();
	
	public static final Gauge notSendQueueSize = Gauge.build()
			.name("devicehandler_not_send_queue_size")
			.help("Not-send size of the device handler queue")
			.register();

	public static final Gauge outdatedQueueSize = Gauge.build()
			.name("devicehandler_outdated_queue_size")
			.help("Outdated size of the device handler queue")
			.register();

	public static final Gauge mapSize = Gauge.build()
			.name("devicehandler_map_size")
			.help("Devices map size")
			.register();
	
	private final Exporter exporter;
	
	public DeviceHandlerPrometheusMetrics() {
		// The default registry is the one the static gauges register in, and a null filter exports
		// every sample name.
		this(CollectorRegistry.defaultRegistry, null);
	}

	public DeviceHandlerPrometheusMetrics(CollectorRegistry registry, Predicate<String> sampleNameFilter) {
		this.exporter = new Exporter(registry, sampleNameFilter);
	}
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		try {
			super.init(servletConfig);
			this.exporter.init(Adapter.wrap(servletConfig));
		} catch (ServletConfigurationException e) {
			// A configuration error becomes a ServletException so the container fails the
			// servlet's startup.
			throw new ServletException(e);
		}
		
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Every scrape is logged at info level.
		LOGGER.info("GET Prometheus /metrics");
		this.exporter.doGet(Adapter.wrap(req), Adapter.wrap(resp));
	}
}
