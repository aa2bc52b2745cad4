/*
 * Holds one MetricType and one double value that never change. The class is abstract, so every
 * value is built through a subclass that may add fields, as DataserverMetric adds a label.
 */
package com.gallato.util.server.lib.metrics.entities;

/**
 * One value of one metric type.
 */
public abstract class Metric {

    private final MetricType metricType;
    private final double value;

    protected Metric(MetricType metricType, double value) {
        this.metricType = metricType;
        this.value = value;
    }

    public MetricType getMetricType() {
        return metricType;
    }

    public double getValue() {
        return value;
    }
}
