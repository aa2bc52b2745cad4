/*
 * Receives the client's periodic queue sizes and device count for reporting.
 */
package com.gallato.message.system.lib.api.client;

public interface IMetricsCallback {

	void sendMetrics(int totalQueue, int notSentQueue, int outdatedQueue, int waitingAckQueue, int devices);

}
