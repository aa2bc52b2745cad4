package com.gallato.message.system.lib.api.client;

import com.gallato.data.lib.api.IRecord;

public interface IClientSocket {

	/**
	 * Records sent while not connected are sent once the connection is made.
	 */
	void sendMessage(IRecord record);

	/**
	 * Ends reconnecting and closes the current connection, if any.
	 */
	void stop();

}
