/*
 * Keeps one client connection alive on its own thread, connecting again a second after any
 * failure, and queues outgoing records while disconnected. The run loop and sendMessage share the
 * connection field and the notSent queue under the object's lock. Records queued before a connect
 * are therefore flushed in order before new sends reach the new connection. Incoming records are
 * read on that thread and passed to the record callback, with plain Ack instances routed
 * separately. stop() sets the flag, wakes the sleeping thread and closes any live connection.
 */
package com.gallato.message.system.lib.impl.client;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.data.lib.api.device.AbstractPositionMessage;
import com.gallato.data.lib.api.device.DeviceDisconnectMessage;
import com.gallato.data.lib.api.device.DeviceLogOffMessage;
import com.gallato.data.lib.api.device.DeviceLogonMessage;
import com.gallato.data.lib.api.protocol.Ack;
import com.gallato.message.system.lib.api.client.IClientRecordCallback;
import com.gallato.message.system.lib.api.client.IClientSocket;
import com.gallato.message.system.lib.api.client.IClientStateCallback;
import com.gallato.message.system.lib.api.client.IMetricsCallback;
import com.gallato.message.system.lib.impl.client.statistics.Statistics;
import com.gallato.message.system.lib.impl.common.Connection;
import com.gallato.message.system.lib.impl.common.RecordFactory;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;

/**
 * Client socket of the message system: one thread connects, reads until the connection is lost,
 * and connects again after RECONNECT_DELAY, until stop().
 */
public class ClientSocket implements IClientSocket, Runnable {

	private static final Logger LOGGER = Logger.getLogger(ClientSocket.class);
	/**
	 * Wait after each failed connect or lost connection before the next try.
	 */
	private static final long RECONNECT_DELAY = 1_000L; // ms

	private final String name;
	private final boolean heartbeat;
	private final String host;
	private final int port;
	private final IClientRecordCallback recordCallback;
	private final IClientStateCallback stateCallback;
	private final RecordFactory recordFactory;
	private final Statistics statistics;
	/**
	 * Records waiting for a connection, oldest first; guarded by this object's lock, and its size
	 * is mirrored into statistics.
	 */
	private final LinkedList<IRecord> notSent = new LinkedList<>();
	private final Thread thread;
	/**
	 * The open connection, or null between connections; read and written only under this object's
	 * lock.
	 */
	private Connection connection;
	/**
	 * volatile because stop() runs on another thread than the loop that reads it.
	 */
	private volatile boolean stopped = false;

	public ClientSocket(String name, boolean heartbeat, boolean statistics, String host, int port, IClientRecordCallback recordCallback,
	        IClientStateCallback stateCallback, IMetricsCallback metricsCallback, IRecordFactory recordFactory) {
		this.name = name;
		this.heartbeat = heartbeat;
		this.host = host;
		this.port = port;
		this.recordCallback = recordCallback;
		this.stateCallback = stateCallback;
		this.recordFactory = new RecordFactory(recordFactory);
		this.statistics = new Statistics(name, metricsCallback, statistics);
		thread = new Thread(this, "Client socket for " + name);
		// Started from the constructor, so connecting begins as soon as the socket is built.
		thread.start();
	}

	@Override
	public void run() {
		while (!stopped) {
			try {
				final Connection current = new Connection(new Socket(host, port), name, heartbeat, recordFactory);
				synchronized (this) {
					// Checked again under the lock: if stop() ran while the socket was opening, it
					// found no connection to close, so the new one is closed here.
					if (stopped) {
						current.stop();
						return;
					}
					connection = current;
					// Flushes in order and stops at the first failed send, which leaves that
					// record at the head for the next connection.
					while (!notSent.isEmpty() && send(notSent.getFirst())) {
						notSent.removeFirst();
						statistics.notSendQueueSizeDelta(-1);
					}
				}
				LOGGER.info("Connected " + name + " to " + host + ":" + port);
				stateCallback.connected();
				// Blocks until the connection fails or is closed; the record callback runs on this
				// thread.
				final IOException cause = current.read(this::received);
				synchronized (this) {
					// Cleared so that later sendMessage calls queue their records instead of
					// writing to the lost connection.
					connection = null;
				}
				LOGGER.warn("Connection of " + name + " to " + host + ":" + port + " lost: " + cause);
				stateCallback.disconnected(cause);
			} catch (IOException e) {
				LOGGER.debug("Cannot connect " + name + " to " + host + ":" + port + ": " + e);
			}
			try {
				Thread.sleep(RECONNECT_DELAY);
			} catch (InterruptedException e) {
				// stop() wakes the thread
			}
		}
	}

	private void received(IRecord record) {
		// Records that extend Ack (device log-off) are no acks
		if (record.getClass() == Ack.class) {
			recordCallback.receivedAck((Ack) record);
		} else {
			recordCallback.received(record);
		}
	}

	@Override
	public synchronized void sendMessage(IRecord record) {
		// Each record is counted once here, even if it is queued and sent later.
		report(record);
		// With no connection or a failed write, the record joins the tail of the queue.
		if (connection == null || !send(record)) {
			notSent.add(record);
			statistics.notSendQueueSizeDelta(1);
		}
	}

	/**
	 * A failed send closes the connection, so that its reader ends and the client connects again.
	 */
	private boolean send(IRecord record) {
		try {
			connection.send(record);
			return true;
		} catch (IOException e) {
			LOGGER.error("Cannot send to " + host + ":" + port + ": " + e);
			connection.stop();
			return false;
		}
	}

	/**
	 * Only the four device message types feed statistics; other records pass without being
	 * counted.
	 */
	private void report(IRecord record) {
		if (record instanceof DeviceLogonMessage) {
			statistics.report((DeviceLogonMessage) record);
		} else if (record instanceof AbstractPositionMessage) {
			statistics.report((AbstractPositionMessage) record);
		} else if (record instanceof DeviceDisconnectMessage) {
			statistics.report((DeviceDisconnectMessage) record);
		} else if (record instanceof DeviceLogOffMessage) {
			statistics.report((DeviceLogOffMessage) record);
		}
	}

	@Override
	public void stop() {
		// The flag is set before the interrupt, so the loop sees it on waking.
		stopped = true;
		thread.interrupt();
		statistics.stop();
		// Under the lock, so this cannot race with run() installing a new connection.
		synchronized (this) {
			if (connection != null) {
				connection.stop();
			}
		}
	}

}
