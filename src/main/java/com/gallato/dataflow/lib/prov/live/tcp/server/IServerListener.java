/*
 * Callbacks told, by serial number, when a connection is accepted, fails sign-in, becomes a client
 * or is removed.
 */
package com.gallato.dataflow.lib.prov.live.tcp.server;

public interface IServerListener
{
	void newConnection(int serial_number);
	void signinFailed(int serial_number, String reason);
	void addedClient(int serial_number);
	void removedClient(int serial_number);
}
