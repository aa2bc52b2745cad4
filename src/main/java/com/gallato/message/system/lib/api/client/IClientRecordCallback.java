package com.gallato.message.system.lib.api.client;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.protocol.Ack;

/**
 * Called on the connection's reader thread.
 */
public interface IClientRecordCallback {

	void received(IRecord record);

	/**
	 * Gets only records whose class is exactly Ack; subclasses go to received.
	 */
	void receivedAck(Ack ack);

}
