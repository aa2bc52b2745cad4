/*
 * Accepts TCP connections for live data and runs each one through a SignInIO handshake. Signed-in
 * connections become ClientIO objects, whose subscriptions are tracked in subs and receive data
 * records pushed by send. The public overridden methods only queue a Runnable on the acceptor's IO
 * service, so the state they change is changed from that service's callbacks. Accepting pauses
 * while connectedCount is at connectionsLimit and resumes in connectionGone. ClientIO reads
 * noSubscriptionsTimeout and clientWriteQueueLimit and updates queued_writes on every write.
 */
package com.gallato.dataflow.lib.prov.live.tcp.server.asio;

import com.gallato.asio.lib.api.Acceptor;
import com.gallato.asio.lib.api.IHandleAccept;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.stats.ConnectionStats;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.GallaToDefaultConfiguration;
import com.gallato.data.lib.api.dataserver.ConnectionStatus;
import com.gallato.data.lib.api.dataserver.HandleWithData;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.protocol.SignIn;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.live.server.ILiveDataServer;
import com.gallato.dataflow.lib.api.live.server.ISubscriptionInfo;
import com.gallato.dataflow.lib.api.statistics.ClientType;
import com.gallato.dataflow.lib.api.statistics.IStatisticsService;
import com.gallato.dataflow.lib.prov.live.server.DataServerSubscriptions;
import com.gallato.dataflow.lib.prov.live.tcp.server.IServerListener;
import com.gallato.dataflow.lib.spi.authentication.IClientPermissions;
import com.gallato.dataflow.lib.spi.authentication.IClientPermissionsProvider;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LiveDataServerTCPASIO implements ILiveDataServer
{
	private static final Logger logger = Logger.getLogger(LiveDataServerTCPASIO.class);
	private static final String BIND_ERROR = "Bind error";
	/**
	 * After this many consecutive bind errors, the process exits.
	 */
	private static final int MAX_CONNECTION_ATTEMPTS = 10;
	/**
	 * Counts consecutive accept errors whose text equals BIND_ERROR; any successful accept resets
	 * it.
	 */
	private int connectionAttemps = 0;
	protected final Duration signinTimeout = new Duration(10, Duration.Unit.SECONDS);
	protected final Duration minimumClientKeepAlive = new Duration(2, Duration.Unit.SECONDS);
	/**
	 * Sent to clients in the sign-in reply.
	 */
	protected final Duration serverKeepAlive = GallaToDefaultConfiguration.DEFAULT_KEEPALIVE;
	/**
	 * Used as each ClientIO reader's timeout.
	 */
	private final Duration serverTimeout = GallaToDefaultConfiguration.DEFAULT_TIME_OUT;
	final Duration noSubscriptionsTimeout = new Duration(10, Duration.Unit.SECONDS);
	private final DataServerSubscriptions<ClientIO> subs;
	/**
	 * Holds only signed-in clients; connections still signing in are counted only in
	 * connectedCount.
	 */
	private final Set<ClientIO> clients = new HashSet<ClientIO>();
	private final Acceptor acceptor;
	private final int connectionsLimit;
	private final String identifier;
	private final IClientPermissionsProvider permissionProvider;
	private final List<IServerListener> listeners = new LinkedList<IServerListener>();
	/**
	 * Clients whose pending writes reach this value are disconnected instead of being sent more
	 * data.
	 */
	final int clientWriteQueueLimit;
	/**
	 * Pre-incremented, so the first connection gets serial number 1.
	 */
	private int clientSerialCounter = 0;
	/**
	 * Counts accepted connections, whether still signing in or signed in; it decides whether
	 * accept is re-armed.
	 */
	private int connectedCount = 0;
	/**
	 * Last status broadcast to clients; if true, each newly added client is sent
	 * ConnectionStatus(true) directly.
	 */
	private boolean connectedToDataSource = false;
	/**
	 * Writes queued across all clients, incremented in ClientIO.send and decremented in its write
	 * callback.
	 */
	int queued_writes = 0;
	
	private final IStatisticsService statistics;
	private final ConnectionStats connectionStats;
	
	public LiveDataServerTCPASIO(IOService service, IClientPermissionsProvider clientPermissionsProvider, int port, String identifier, int connectionsLimit, int clientWriteQueueLimit)
	{
		statistics = DataflowLocator.getStatisticsService();
		this.identifier = identifier;
		this.connectionsLimit = connectionsLimit;
		this.clientWriteQueueLimit = clientWriteQueueLimit;
		subs = new DataServerSubscriptions<ClientIO>();
		acceptor = new Acceptor(service, port);
		permissionProvider = clientPermissionsProvider;
		connectionStats = new ConnectionStats(acceptor);
		listen();
	}

	private void listen()
	{
		logger.info("Listening on port " + acceptor.getPort());
		// handle_accept calls listen again after each completion to keep accepting while under the
		// limit.
		acceptor.accept(handleAccept);
	}

	private final IHandleAccept handleAccept = new IHandleAccept()
	{
		@Override
		public void handle_accept(TCPSocket socket, IOMessageCode error)
		{
			// A cancelled accept is not re-armed, which ends the accept loop.
			if (!error.isCancelled())
			{
				if (error.isOK())
				{
					LiveDataServerTCPASIO.this.connectionAttemps = 0;
					LiveDataServerTCPASIO.this.connectionNew(socket);
				}
				else
				{
					// Only errors whose text equals BIND_ERROR count toward the exit; with a limit
					// of 10, the check comes before the increment, so the eleventh consecutive
					// bind error finds the counter at 10 and exits.
					if (LiveDataServerTCPASIO.BIND_ERROR.equals(error.toString()))
					{
						if (LiveDataServerTCPASIO.this.connectionAttemps >= LiveDataServerTCPASIO.MAX_CONNECTION_ATTEMPTS)
						{
							LiveDataServerTCPASIO.logger.fatal("Stopping the daemon because it has tried more than " + LiveDataServerTCPASIO.MAX_CONNECTION_ATTEMPTS + " times to connect without success");
							LiveDataServerTCPASIO.this.cancel();
							System.exit(0);
						}
						LiveDataServerTCPASIO.this.connectionAttemps++;
					}
					LiveDataServerTCPASIO.logger.warn("Accept error");
				}
				// Still can accept?
				if (connectedCount < connectionsLimit)
					listen();
			}
			else
				logger.debug("Accept cancelled");
		}
	};

	private void connectionNew(TCPSocket socket)
	{
		connectedCount++;
		int id = ++clientSerialCounter;
		logger.info("New connection " + id + " (" + connectedCount + " connections)");
		for (IServerListener listener : listeners)
		{
			listener.newConnection(id);
		}
		// The socket is not a client yet; SignInIO later calls either addClient or signinFailed.
		new SignInIO(this, socket, id).start();
	}
	
	private void connectionGone()
	{
		// The check runs before the decrement: a count equal to the limit means handle_accept left
		// accept idle, so it is re-armed once. For example, with a limit of 5 and 5 connections,
		// this listens again and leaves 4.
		if (connectedCount == connectionsLimit && !acceptor.isCancelled())
			listen();
		connectedCount--;
	}

	IClientPermissions getPermissions(SignIn signin)
	{
		// Permissions are looked up by the group given in the sign-in record.
		return permissionProvider.getPermissions(signin.get_group());
	}

	void addClient(TCPSocket socket, IClientPermissions permissions, Duration client_keep_alive, int serial_number)
	{
		// Set priority for socket
		socket.setDefaultPriority(permissions.getPriority());
		ClientIO client = new ClientIO(client_keep_alive, serverTimeout, serial_number, permissions, this, socket);
		clients.add(client);
		logger.info("Added client " + serial_number + " (" + clients.size() + " clients)");
		for (IServerListener listener : listeners)
		{
			listener.addedClient(serial_number);
		}
		// Push connection status
		if (connectedToDataSource)
			client.send(RecordWriter.allocate_and_encode(new ConnectionStatus(true)));
		statistics.addClient(ClientType.TCP_Live);
	}

	void signinFailed(int serial_number, String reason)
	{
		logger.info("Signin failed " + serial_number + " | " + reason + " (" + connectedCount + " connections)");
		for (IServerListener listener : listeners)
		{
			listener.signinFailed(serial_number, reason);
		}
		connectionGone();
	}

	String getServerIdentifier()
	{
		return identifier;
	}

	void removeClient(ClientIO client)
	{
		// Called from ClientIO.cancel; it drops all of the client's subscriptions, then frees its
		// connection slot.
		subs.removeAll(client);
		clients.remove(client);
		connectionGone();
		int id = client.serial_number();
		logger.info("Removed client " + id + " (" + clients.size() + " clients, " + connectedCount + " connections)");
		for (IServerListener listener : listeners)
		{
			listener.removedClient(id);
		}
		statistics.removeClient(ClientType.TCP_Live);
	}

	int subscribe(TypeDescriptor descriptor, ClientIO client) throws DataServerSubscriptions.AlreadySet
	{
		// The returned handle is the one ClientIO sends in HandleAlias and send later puts in
		// HandleWithData.
		return subs.addObject(descriptor, client);
	}

	void unsubscribe(TypeDescriptor descriptor, ClientIO client) throws DataServerSubscriptions.NotSet
	{
		subs.removeObject(descriptor, client);
	}

	@Override
	// Thread safe
	public void addSubscriptionInfo(final ISubscriptionInfo info)
	{
		acceptor.getIOService().addCustomCallback(new Runnable()
		{
			@Override
			public void run()
			{
				subs.addSubscriptionInfo(info);
			}
		});
	}

	@Override
	// Thread safe
	public void removeSubscriptionInfo(final ISubscriptionInfo info)
	{
		acceptor.getIOService().addCustomCallback(new Runnable()
		{
			@Override
			public void run()
			{
				subs.removeSubscriptionInfo(info);
			}
		});
	}

	private void setConnectionStatusIoThread(boolean connectedToDataSource)
	{
		// Broadcasts only when the state changes; one encoded buffer is shared by giving each
		// client a duplicate.
		if (this.connectedToDataSource != connectedToDataSource)
		{
			this.connectedToDataSource = connectedToDataSource;
			IRecord record = new ConnectionStatus(connectedToDataSource);
			ByteBuffer buffer = RecordWriter.allocate_and_encode(record);
			for (ClientIO client : clients)
				client.send(buffer.duplicate());
		}
	}

	@Override
	// Thread safe
	public void send(final TypeDescriptor descriptor, final byte[] bytes)
	{
		acceptor.getIOService().addCustomCallback(new Runnable()
		{
			@Override
			public void run()
			{
				// Arriving data counts as proof that the source is connected, so the first send
				// after a disconnect broadcasts ConnectionStatus(true).
				setConnectionStatusIoThread(true);

				DataServerSubscriptions.Entry<ClientIO> entry = subs.getObjects(descriptor);
				// A null entry means no subscriber for this descriptor, and the data is dropped.
				if (entry != null)
				{
					IRecord record = new HandleWithData(entry.handle, bytes);
					ByteBuffer buffer = RecordWriter.allocate_and_encode(record);
					// Slow clients are cancelled after the loop, because cancel goes through
					// removeClient and subs.removeAll while entry.objects is still being iterated.
					List<ClientIO> toKill = new LinkedList<ClientIO>();
					for (ClientIO client : entry.objects)
					{
						// Client write queue too big?
						if (client.getWriteQueueSize() >= clientWriteQueueLimit)
						{
							toKill.add(client);
							continue;
						}
						client.send(buffer.duplicate());
					}
					// Kill children
					for (ClientIO client : toKill)
					{
						logger.warn("Disconnecting a client with a big number of pending requests: " + client.getWriteQueueSize());
						client.cancel("Write queue too large");
					}
				}
			}
		});
	}

	@Override
	// Thread safe
	public void setConnectionStatus(final boolean connectedToDataSource)
	{
		acceptor.getIOService().addCustomCallback(new Runnable()
		{
			@Override
			public void run()
			{
				setConnectionStatusIoThread(connectedToDataSource);
			}
		});
	}

	@Override
	// Thread safe
	public void cancel()
	{
		acceptor.getIOService().addCustomCallback(new Runnable()
		{
			@Override
			public void run()
			{
				acceptor.cancel();
				connectionStats.cancel();
				// Iterates a copy because each client's cancel removes it from clients through
				// removeClient.
				for (ClientIO client : new ArrayList<ClientIO>(clients))
					client.cancel("Killed by parent");
			}
		});
	}
}
