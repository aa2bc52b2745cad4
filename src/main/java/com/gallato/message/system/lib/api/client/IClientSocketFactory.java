package com.gallato.message.system.lib.api.client;

import com.gallato.data.lib.api.IRecordFactory;

/**
 * Found through MessageSystemLocator; ClientSocketFactory starts the connecting thread before
 * createClientSocket returns.
 */
public interface IClientSocketFactory {

	/**
	 * Connects to host:port in the background and connects again whenever the connection is lost.
	 * Records are decoded with the given factory first (may be null), then with the message
	 * system's own. heartbeat starts the pings at once (otherwise they start with the server's
	 * first ping); statistics logs and reports the queues every 5 s through metricsCallback.
	 */
	IClientSocket createClientSocket(String serviceName, boolean heartbeat, boolean statistics, String host, int port,
	        IClientRecordCallback recordCallback, IClientStateCallback stateCallback, IMetricsCallback metricsCallback,
	        IRecordFactory recordFactory);

}
