/*
 * Lists the three instance kinds that IMetricsService.configure accepts.
 */
package com.gallato.util.server.lib.metrics.entities;

public enum InstanceType {
    BROKER,
    DATASERVER,
    DEVICEHANDLER
}
