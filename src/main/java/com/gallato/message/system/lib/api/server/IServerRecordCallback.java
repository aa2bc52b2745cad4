package com.gallato.message.system.lib.api.server;

import com.gallato.data.lib.api.IRecord;

/**
 * Called on the server's worker threads.
 */
public interface IServerRecordCallback {

	/**
	 * With several workers, one client's records may be handled out of order.
	 */
	void readRecord(int clientId, IRecord record, IAckProcessed ackProcessed);

}
