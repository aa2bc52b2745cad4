/*
 * Client side of a live data feed over TCP. The constructor opens a client socket to the given
 * host and port and registers this object for both records and connection state. subscribe and
 * unsubscribe keep listeners per type descriptor and send LiveDataRequest messages, and each
 * reconnect requests every stored descriptor again. The server answers a subscribe with a
 * HandleAlias that binds a numeric handle to a descriptor, and later HandleWithData records carry
 * only that handle, so data is routed through handleToDescriptor to the descriptor's listeners.
 * Listener lists are copied under their lock and called outside it.
 */
package com.gallato.dataflow.lib.prov.live.tcp.simple;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.dataserver.HandleAlias;
import com.gallato.data.lib.api.dataserver.HandleWithData;
import com.gallato.data.lib.api.dataserver.LiveDataRequest;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.protocol.Ack;
import com.gallato.dataflow.lib.api.live.IConnectionListener;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.live.ITimeOfServer;
import com.gallato.dataflow.lib.prov.live.provider.DataProviderSubscriptions;
import com.gallato.message.system.lib.api.MessageSystemLocator;
import com.gallato.message.system.lib.api.client.IClientRecordCallback;
import com.gallato.message.system.lib.api.client.IClientSocket;
import com.gallato.message.system.lib.api.client.IClientStateCallback;
import com.gallato.message.system.lib.api.common.Utils;
import com.gallato.util.lib.api.autolog.Logger;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiveDataProviderTCP implements ILiveDataProvider, IClientRecordCallback, IClientStateCallback {

	private static final Logger LOGGER = Logger.getLogger(LiveDataProviderTCP.class);

	// TODO: Organize this properly! + also add the getSubscriptions method to
	// the ILiveDataprovider
	private final DataProviderSubscriptions subscriptions = new DataProviderSubscriptions();
	/**
	 * Written by gotAlias and read by receivedData; a data record whose handle has no alias yet
	 * looks up a null descriptor.
	 */
	private final Map<Integer, TypeDescriptor> handleToDescriptor = new HashMap<Integer, TypeDescriptor>();;
	/**
	 * Guarded by synchronizing on the list itself; notifiers copy it first, so a listener may add
	 * or remove listeners while being notified without disturbing the iteration.
	 */
	private final List<IConnectionListener> connectionListeners = new LinkedList<IConnectionListener>();
	private final SocketAddress address;
	private final IClientSocket clientSocket;

	public LiveDataProviderTCP(String serviceName, SocketAddress address) {
		this.address = address;
		// The address must be an InetSocketAddress, or the casts throw ClassCastException; this
		// object is passed twice, as record callback and as state callback.
		clientSocket = MessageSystemLocator.getClientSocketFactory().createClientSocket(serviceName, false, false, //
				((InetSocketAddress) address).getHostName(), //
				((InetSocketAddress) address).getPort(), //
				this, this, //
				(totalQueue, notSentQueue, outdatedQueue, ackQueue, queuedDevices) -> {
					// Queue statistics are ignored
				}, null);
	}

	/**
	 * Stores the handle mapping, replacing any earlier descriptor for the same handle, then tells
	 * connection listeners and finally calls liveDataReady on each listener of the descriptor, so
	 * subscribers learn data can flow only once the alias has arrived.
	 */
	private void gotAlias(HandleAlias record) {
		int handle = record.getHandle();
		TypeDescriptor descriptor = record.getTypeDescriptor();
		handleToDescriptor.put(handle, descriptor);

		LOGGER.debug("Handle " + handle + " = " + descriptor);

		List<IConnectionListener> currentListeners;
		synchronized (connectionListeners) {
			currentListeners = new ArrayList<IConnectionListener>(connectionListeners);
		}
		currentListeners.forEach(x -> x.connected());
		List<ILiveDataListener> currentSubscriptions = new ArrayList<ILiveDataListener>();
		synchronized (subscriptions) {
			List<ILiveDataListener> sub = subscriptions.getListener(descriptor);
			if (sub != null)
				currentSubscriptions.addAll(sub);
			else
				LOGGER.debug("Not subscribing to: " + descriptor);
		}

		for (ILiveDataListener listener : currentSubscriptions) {
			listener.liveDataReady();
		}
	}

	@Override
	public String getIdentifier() {
		return "tcp " + address;
	}

	@Override
	public void getTimeOfServer(ITimeOfServer callback) {
		LOGGER.debug("Calling getTimeOfServer");

	}

	@Override
	public void addConnectionListener(IConnectionListener listener) {
		LOGGER.debug("Calling addConnectionListener");

		synchronized (connectionListeners) {
			connectionListeners.add(listener);
		}
	}

	@Override
	public void removeConnectionListener(IConnectionListener listener) {
		LOGGER.debug("Calling removeConnectionListener");

		synchronized (connectionListeners) {
			connectionListeners.remove(listener);
		}

	}

	@Override
	public void close() {
		// Only the socket is stopped; listeners and subscriptions stay registered.
		clientSocket.stop();
	}

	@Override
	public void subscribe(TypeDescriptor descriptor, ILiveDataListener listener) {
		LOGGER.debug("Calling subscribe to " + descriptor);

		// The request is sent on every call, including when the descriptor already has listeners.
		synchronized (subscriptions) {
			subscriptions.setListener(descriptor, listener);
		}
		LiveDataRequest request = new LiveDataRequest(descriptor, true);
		clientSocket.sendMessage(request);
	}

	@Override
	public void unsubscribe(TypeDescriptor descriptor, ILiveDataListener listener) {
		LOGGER.debug("Calling unsubscribe " + descriptor);

		try {
			boolean hasPending;
			synchronized (subscriptions) {
				// clearListener reports whether other listeners remain for the descriptor; the
				// unsubscribe request goes out only when none remain, so one listener leaving does
				// not cut off the others.
				hasPending = subscriptions.clearListener(descriptor, listener);
			}
			if (!hasPending) {
				LOGGER.debug("Unsubscribe really executed " + descriptor);
				LiveDataRequest request = new LiveDataRequest(descriptor, false);
				clientSocket.sendMessage(request);
			}
		} catch (DataProviderSubscriptions.NotSet e) {
			// Removing a listener that was never registered is caught here and only logged.
			LOGGER.error("Error removing a subscription", e);
		}
	}

	@Override
	public boolean isLiveConnected() {
		LOGGER.debug("Calling isLiveConnected");
		return false;
	}

	//// All of these are methods from ClientStateCallback
	@Override
	public void connected() {
		// Resends a subscribe for every stored descriptor after each (re)connect, because the
		// server drops all of a client's subscriptions when it disconnects; the set is copied
		// under the lock so the sends happen outside it.
		Set<TypeDescriptor> tempSubs;
		synchronized (subscriptions) {
			tempSubs = new HashSet<>(subscriptions.getSubscriptions());
		}
		tempSubs.forEach(x -> {
			LiveDataRequest request = new LiveDataRequest(x, true);
			LOGGER.debug("Adding a subscription to: " + request);
			clientSocket.sendMessage(request);
		});
		List<IConnectionListener> currentListeners;
		synchronized (connectionListeners) {
			currentListeners = new ArrayList<IConnectionListener>(connectionListeners);
		}
		currentListeners.forEach(x -> x.connected());
	}

	@Override
	public void disconnected(Exception e) {
		// The exception is not used; subscriptions are kept so that connected can restore them.
		List<IConnectionListener> currentListeners;
		synchronized (connectionListeners) {
			currentListeners = new ArrayList<IConnectionListener>(connectionListeners);
		}
		currentListeners.forEach(x -> x.disconnected());
	}

	/////////// RECORDS METHODS
	private void receivedData(HandleWithData record) {
		// Handle to descriptor to listeners: the listener list is copied under the lock, and
		// liveData is called outside it.
		TypeDescriptor descriptor = handleToDescriptor.get(record.getHandle());
		List<ILiveDataListener> currentSubscriptions;
		synchronized (subscriptions) {
			currentSubscriptions = subscriptions.getListener(descriptor);
			if (currentSubscriptions != null)
				currentSubscriptions = new ArrayList<ILiveDataListener>(currentSubscriptions);
		}

		if (currentSubscriptions != null)
			for (ILiveDataListener x : currentSubscriptions) {
				x.liveData(record.getBytes());
			}
		else
			LOGGER.debug("Not subscribing to: " + descriptor);
	}

	/**
	 * Acks need no handling here and are ignored.
	 */
	@Override
	public void receivedAck(Ack ack) {
	}

	@Override
	public void received(IRecord record) {
		// The upper 16 bits of the id give the record type
		if ((record.getHeader().getId() & 0xFFFF0000) == GallaToProtocol.Major.HandleWithData) {
			receivedData((HandleWithData) record);
		} else if (record.getHeader().getId() == GallaToProtocol.Major.HandleAlias) {
			gotAlias((HandleAlias) record);
		} else {
			LOGGER.error(Utils.getUnknownRecordMessage(record.getHeader()));
		}

	}
}
