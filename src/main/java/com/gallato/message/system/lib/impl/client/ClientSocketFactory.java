/*
 * Service implementation of the client socket factory: each call builds a new ClientSocket from
 * the given arguments. That socket starts its own connecting thread at once, so no further start
 * call is needed. The factory has no fields, so one instance can serve every caller.
 */
package com.gallato.message.system.lib.impl.client;

import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.message.system.lib.api.client.IClientRecordCallback;
import com.gallato.message.system.lib.api.client.IClientSocket;
import com.gallato.message.system.lib.api.client.IClientSocketFactory;
import com.gallato.message.system.lib.api.client.IClientStateCallback;
import com.gallato.message.system.lib.api.client.IMetricsCallback;

public class ClientSocketFactory implements IClientSocketFactory {

	@Override
	public IClientSocket createClientSocket(String serviceName, boolean heartbeat, boolean statistics, String host, int port,
	        IClientRecordCallback recordCallback, IClientStateCallback stateCallback, IMetricsCallback metricsCallback,
	        IRecordFactory recordFactory) {
		return new ClientSocket(serviceName, heartbeat, statistics, host, port, recordCallback, stateCallback, metricsCallback,
		        recordFactory);
	}

}
