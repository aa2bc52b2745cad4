/*
 * Listens on a TCP port and runs one Connection per accepted client, with ids 1, 2, 3 given in
 * accept order. An acceptor thread hands each socket to a new reader thread. That thread registers
 * the connection in the shared clients map, announces it, reads until it fails, then removes it
 * and announces the disconnect. Each incoming record goes to a fixed worker pool for the record
 * callback, so with more than one worker a client's records may be handled out of order.
 * sendMessage looks the client up under the map's lock and writes on the caller's thread.
 */
package com.gallato.message.system.lib.impl.server;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.message.system.lib.api.server.IServerRecordCallback;
import com.gallato.message.system.lib.api.server.IServerSocket;
import com.gallato.message.system.lib.api.server.IServerStateCallback;
import com.gallato.message.system.lib.impl.common.Connection;
import com.gallato.message.system.lib.impl.common.RecordFactory;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Server socket of the message system: one thread accepts, one reader thread per client, and the
 * record callbacks run on a fixed pool of worker threads.
 */
public class ServerSocket implements IServerSocket, Runnable, ThreadFactory {

	private static final Logger LOGGER = Logger.getLogger(ServerSocket.class);
	/**
	 * Address to listen on; all addresses when not set.
	 */
	public static final String BIND_ADDRESS_PROPERTY = "gallato.bind.address";

	private final String name;
	private final IServerStateCallback stateCallback;
	private final IServerRecordCallback recordCallback;
	private final RecordFactory recordFactory;
	private final java.net.ServerSocket acceptor;
	private final ExecutorService workers;
	/**
	 * Open connections by client id, guarded by synchronizing on the map itself.
	 */
	private final Map<Integer, Connection> clients = new HashMap<>();
	/**
	 * Incremented under the clients lock; the first client gets id 1.
	 */
	private int lastClientId = 0;

	public ServerSocket(String name, int port, int threadPoolSize, IServerStateCallback stateCallback, IServerRecordCallback recordCallback,
	        IRecordFactory recordFactory) {
		this.name = name;
		this.stateCallback = stateCallback;
		this.recordCallback = recordCallback;
		this.recordFactory = new RecordFactory(recordFactory);
		final String bindAddress = System.getProperty(BIND_ADDRESS_PROPERTY);
		try {
			// Backlog of 50 pending connections; a null address accepts on all local addresses.
			acceptor = new java.net.ServerSocket(port, 50, bindAddress == null ? null : InetAddress.getByName(bindAddress));
		} catch (IOException e) {
			// A port that cannot be bound fails construction, before any thread is started.
			throw new UncheckedIOException("Cannot listen on port " + port + " for " + name, e);
		}
		// This object is the thread factory, so workers are named after the service.
		workers = Executors.newFixedThreadPool(threadPoolSize, this);
		new Thread(this, "Acceptor for " + name).start();
		LOGGER.info("Listening for " + name + " on port " + port);
	}

	@Override
	public void run() {
		// Never ends; an accept failure is logged and the loop accepts again.
		while (true) {
			try {
				final Socket socket = acceptor.accept();
				final int clientId;
				synchronized (clients) {
					clientId = ++lastClientId;
				}
				new Thread(() -> serve(clientId, socket), "Reader of client " + clientId + " for " + name).start();
			} catch (IOException e) {
				LOGGER.error("Cannot accept a client for " + name, e);
			}
		}
	}

	private void serve(int clientId, Socket socket) {
		final Connection connection;
		try {
			// Server connections always start sending heartbeat pings at once.
			connection = new Connection(socket, "client " + clientId + " of " + name, true, recordFactory);
		} catch (IOException e) {
			LOGGER.error("Cannot open client " + clientId + " of " + name, e);
			return;
		}
		synchronized (clients) {
			// Registered before the connected callback, so sends made from that callback find the
			// client.
			clients.put(clientId, connection);
		}
		stateCallback.connected(clientId);
		// Each record is handed to the worker pool so this reader keeps reading; the ack handle
		// passed is always null.
		final IOException cause = connection.read(record -> workers.execute(() -> recordCallback.readRecord(clientId, record, null)));
		LOGGER.info("Client " + clientId + " of " + name + " gone: " + cause);
		synchronized (clients) {
			// Removed before the disconnected callback; a later sendMessage for this id only logs
			// an error.
			clients.remove(clientId);
		}
		stateCallback.disconnected(clientId);
	}

	@Override
	public void sendMessage(int clientId, IRecord record) {
		final Connection connection;
		synchronized (clients) {
			connection = clients.get(clientId);
		}
		// An unknown or departed id is logged and the record dropped, not queued.
		if (connection == null) {
			LOGGER.error("No client " + clientId + " of " + name + " to send " + record + " to");
			return;
		}
		try {
			connection.send(record);
		} catch (IOException e) {
			// closed, so that the client's reader ends and drops the client
			LOGGER.error("Cannot send to client " + clientId + " of " + name + ": " + e);
			connection.stop();
		}
	}

	@Override
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable, "Worker for " + name);
	}

}
