/*
 * Lets server code send a record to a connected client by id.
 */
package com.gallato.message.system.lib.api.server;

import com.gallato.data.lib.api.IRecord;

public interface IServerSocket {

	void sendMessage(int clientId, IRecord record);

}
