package com.gallato.message.system.lib.api.client;

public interface IClientStateCallback {

	/**
	 * Called on the connecting thread each time a connection is made.
	 */
	void connected();

	/**
	 * Called when an established connection is lost.
	 */
	void disconnected(Exception cause);

}
