package com.gallato.util.server.lib.metrics.entities;

/**
 * The label is the event UUID of a DATASERVER_EVENT_CONN metric; other types leave it null.
 */
public class DataserverMetric extends Metric {

    private final String label;

    public DataserverMetric(MetricType metricType, double value, String label) {
        super(metricType, value);
        // Any label is taken; keeping it null for types other than DATASERVER_EVENT_CONN is left
        // to the caller.
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
