package com.gallato.message.system.lib.api.server;

import com.gallato.data.lib.api.IRecordFactory;

/**
 * Found through MessageSystemLocator; the port is bound at creation, so a busy port makes
 * createServerSocket throw UncheckedIOException.
 */
public interface IServerSocketFactory {

	/**
	 * Listens on port; gives each client an id, pings it and runs recordCallback on threadPoolSize
	 * worker threads. Records are decoded with the given factory first (may be null), then with the
	 * message system's own.
	 */
	IServerSocket createServerSocket(String serviceName, int port, int threadPoolSize, IServerStateCallback stateCallback,
	        IServerRecordCallback recordCallback, IRecordFactory recordFactory);

}
