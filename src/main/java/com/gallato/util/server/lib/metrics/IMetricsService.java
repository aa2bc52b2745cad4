/*
 * Declares a metrics sink configured with a port, which as an Integer may be null, and the
 * instance kind, then fed Metric values.
 */
package com.gallato.util.server.lib.metrics;

import com.gallato.util.server.lib.metrics.entities.InstanceType;
import com.gallato.util.server.lib.metrics.entities.Metric;

public interface IMetricsService {

    void configure(Integer port, InstanceType type);

    void storeMetric(Metric metric);
}
