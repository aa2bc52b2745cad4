/*
 * Publishes one Prometheus gauge for the broker's total queue length and serves it over HTTP as a
 * servlet. The gauge is registered in the default collector registry when the class loads and is
 * set elsewhere through its public static field. Each GET renders the servlet's registry through
 * the Prometheus servlet Exporter, which init must configure first.
 */
package com.gallato.util.server.lib.impl.metrics.broker;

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

public class BrokerPrometheusMetrics extends HttpServlet {
	
	private static final Logger LOGGER = Logger.getLogger(BrokerPrometheusMetrics.class);
		
	/**
	 * Broker metrics
	 */
	public static final Gauge brokerTotalQueue = Gauge.build()
			.name("broker_total_queue")
			.help("Broker queue total length")
			.register();
	
	private final Exporter exporter;
	
	public BrokerPrometheusMetrics() {
		// A null filter leaves every sample name in the output.
		this(CollectorRegistry.defaultRegistry, null);
	}

	public BrokerPrometheusMetrics(CollectorRegistry registry, Predicate<String> sampleNameFilter) {
		this.exporter = new Exporter(registry, sampleNameFilter);
	}
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		try {
			super.init(servletConfig);
			this.exporter.init(Adapter.wrap(servletConfig));
		} catch (ServletConfigurationException e) {
			// Wrapping the configuration error makes the container fail the servlet's startup.
			throw new ServletException(e);
		}
		
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		LOGGER.info("GET Prometheus /metrics");
		this.exporter.doGet(Adapter.wrap(req), Adapter.wrap(resp));
	}
	

}
