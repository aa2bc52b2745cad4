/*
 * A Metric with no fields of its own; only its class tells it apart.
 */
package com.gallato.util.server.lib.metrics.entities;

public class DeviceHandlerMetric extends Metric {

    public DeviceHandlerMetric(MetricType metricType, double value) {
        super(metricType, value);
    }
}
