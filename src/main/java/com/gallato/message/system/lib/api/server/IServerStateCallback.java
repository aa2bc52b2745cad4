/*
 * Notified when a client with the given id connects or disconnects.
 */
package com.gallato.message.system.lib.api.server;

public interface IServerStateCallback {

	void connected(int clientId);

	void disconnected(int clientId);

}
