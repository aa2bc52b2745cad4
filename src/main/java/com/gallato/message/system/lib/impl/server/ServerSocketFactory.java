/*
 * Service implementation of the server socket factory: each call builds a new ServerSocket, which
 * binds the port and starts accepting before it returns. A port that cannot be bound therefore
 * surfaces here as an UncheckedIOException.
 */
package com.gallato.message.system.lib.impl.server;

import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.message.system.lib.api.server.IServerRecordCallback;
import com.gallato.message.system.lib.api.server.IServerSocket;
import com.gallato.message.system.lib.api.server.IServerSocketFactory;
import com.gallato.message.system.lib.api.server.IServerStateCallback;

public class ServerSocketFactory implements IServerSocketFactory {

	@Override
	public IServerSocket createServerSocket(String serviceName, int port, int threadPoolSize, IServerStateCallback stateCallback,
	        IServerRecordCallback recordCallback, IRecordFactory recordFactory) {
		return new ServerSocket(serviceName, port, threadPoolSize, stateCallback, recordCallback, recordFactory);
	}

}
