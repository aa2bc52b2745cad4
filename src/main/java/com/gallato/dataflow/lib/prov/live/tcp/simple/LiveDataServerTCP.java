/*
 * Server side of the same live feed: it opens a server socket on a port and receives each client's
 * records and connection events. Clients send LiveDataRequest records to subscribe or unsubscribe
 * per type descriptor; subs hands out a handle per descriptor, the client is answered with a
 * HandleAlias, and send then pushes HandleWithData records carrying that handle to every
 * subscribed client. Sign-ins are answered with the server's keepalive, empty records are echoed
 * unchanged, and a disconnect drops all of that client's subscriptions. Every access to subs holds
 * its monitor, and no method holds two locks at once.
 */
package com.gallato.dataflow.lib.prov.live.tcp.simple;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.GallaToDefaultConfiguration;
import com.gallato.data.lib.api.dataserver.HandleAlias;
import com.gallato.data.lib.api.dataserver.HandleWithData;
import com.gallato.data.lib.api.dataserver.LiveDataRequest;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.protocol.SignIn;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.live.server.ILiveDataServer;
import com.gallato.dataflow.lib.api.live.server.ISubscriptionInfo;
import com.gallato.dataflow.lib.api.statistics.ClientType;
import com.gallato.dataflow.lib.api.statistics.IStatisticsService;
import com.gallato.dataflow.lib.prov.live.server.DataServerSubscriptions;
import com.gallato.message.system.lib.api.MessageSystemLocator;
import com.gallato.message.system.lib.api.server.IAckProcessed;
import com.gallato.message.system.lib.api.server.IServerRecordCallback;
import com.gallato.message.system.lib.api.server.IServerSocket;
import com.gallato.message.system.lib.api.server.IServerStateCallback;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.HashSet;
import java.util.Set;

public class LiveDataServerTCP implements ILiveDataServer, IServerStateCallback, IServerRecordCallback {

	private static final Logger LOGGER = Logger.getLogger(LiveDataServerTCP.class);

	private final IStatisticsService statistics = DataflowLocator.getStatisticsService();

	private final IServerSocket serverSocket;
	/**
	 * Only used for the client counts in the log lines; guarded by its own monitor.
	 */
	private final Set<Integer> clients = new HashSet<>();;
	/**
	 * Maps each descriptor to a handle and to the ids of the clients subscribed to it.
	 */
	private final DataServerSubscriptions<Integer> subs = new DataServerSubscriptions<Integer>();

	public LiveDataServerTCP(String serviceName, int port, int threadPoolNumber) {
		// This object is passed as both the state callback and the record callback.
		serverSocket = MessageSystemLocator.getServerSocketFactory().createServerSocket(serviceName, //
				port, //
				threadPoolNumber, //
				this, //
				this, //
				null);
	}

	@Override
	public void addSubscriptionInfo(ISubscriptionInfo subscriptionInfo) {
		synchronized (subs) {
			subs.addSubscriptionInfo(subscriptionInfo);
		}
	}

	@Override
	public void removeSubscriptionInfo(ISubscriptionInfo subscriptionInfo) {
		synchronized (subs) {
			subs.removeSubscriptionInfo(subscriptionInfo);
		}
	}

	@Override
	public void send(TypeDescriptor type, byte[] value) {
		synchronized (subs) {
			// A null entry means no client has subscribed to the type, so the value is dropped;
			// holding the lock for the whole loop keeps the client set from changing mid-send.
			DataServerSubscriptions.Entry<Integer> entry = subs.getObjects(type);
			if (entry != null) {
				// A new message is created for each send, as this object is
				// pushed to the queue and needs to be unique.
				IRecord record = new HandleWithData(entry.handle, value);
				for (int clientId : entry.objects) {
					serverSocket.sendMessage(clientId, record);
				}
			}
		}
	}

	@Override
	public void setConnectionStatus(boolean dataConnected) {
		// Intentionally empty
	}

	@Override
	public void cancel() {
		// Intentionally empty: clients are not notified
	}

	@Override
	public void readRecord(int clientId, IRecord record, IAckProcessed ackProcessed) {
		LOGGER.debug("Message received " + record);

		// Records are dispatched on the exact header id; the ackProcessed argument is not used
		// here.
		if (record.getHeader().getId() == GallaToProtocol.Major.LIVE_DATA_REQUEST) {
			LiveDataRequest request = (LiveDataRequest) record;
			if (request.subscribe()) {
				subscribe(clientId, request);
			} else {
				unsubscribe(clientId, request);
			}
		} else if (record.getHeader().getId() == GallaToProtocol.Major.SignIn) {
			// The reply names the server as "dataserver" and hands back the client's own
			// identifier and custom field with the default keepalive.
			SignIn sign = (SignIn) record;
			// Answer the sign-in back to the client
			serverSocket.sendMessage(clientId, new SignIn(//
					"dataserver", //
					sign.get_identifier(), //
					sign.custom(), //
					GallaToDefaultConfiguration.DEFAULT_KEEPALIVE));
		} else if (record.getHeader().getId() == GallaToProtocol.Major.Empty) {
			// Empty records are sent back unchanged to the client that sent them.
			serverSocket.sendMessage(clientId, record);
		} else {
			LOGGER.error("Unknown message: " + record.getHeader().getId());
		}
	}

	private void subscribe(int clientId, LiveDataRequest request) {
		try {
			int handle;
			synchronized (subs) {
				// addObject returns the descriptor's handle and throws AlreadySet when this client
				// is already subscribed, in which case no alias is sent.
				handle = subs.addObject(request.getDescriptor(), clientId);
				// Sent under the lock that send holds too, so the alias goes out before any value
				// for the handle.
				serverSocket.sendMessage(clientId, new HandleAlias(handle, request.getDescriptor()));
			}
		} catch (DataServerSubscriptions.AlreadySet e) {
			LOGGER.error("Client " + clientId + " already subscribed to " + request.getDescriptor());
		}
	}

	/**
	 * Package-private, unlike subscribe; a client that was not subscribed raises NotSet, which is
	 * only logged.
	 */
	void unsubscribe(int clientId, LiveDataRequest request) {
		try {
			synchronized (subs) {
				subs.removeObject(request.getDescriptor(), clientId);
			}
		} catch (DataServerSubscriptions.NotSet e) {
			LOGGER.error(
					"Client " + clientId + " trying to unsubscribe to a not existing subscription " + request.getDescriptor());
		}
	}

	@Override
	public void connected(int clientId) {
		// Clients connect and disconnect on their own reader threads, so clients is locked.
		synchronized (clients) {
			clients.add(clientId);
			LOGGER.info("Added client " + clientId + " (" + clients.size() + " clients)");
		}
		statistics.addClient(ClientType.TCP_Live);
	}

	@Override
	public void disconnected(int clientId) {
		// Subscriptions go first, so send stops addressing the client before it leaves the client
		// set; the two locks are taken one after the other, never nested.
		synchronized (subs) {
			subs.removeAll(clientId);
		}
		synchronized (clients) {
			clients.remove(clientId);
			LOGGER.info("Removed client " + clientId + " (" + clients.size() + " clients, " + clients.size() + " connections)");
		}
		// The statistics count is updated outside both locks.
		statistics.removeClient(ClientType.TCP_Live);
	}

}
