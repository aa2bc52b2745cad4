/*
 * A Metric with no fields of its own; only its class tells it apart.
 */
package com.gallato.util.server.lib.metrics.entities;

public class BrokerMetric extends Metric {

    public BrokerMetric(MetricType metricType, double value) {
        super(metricType, value);
    }
}
