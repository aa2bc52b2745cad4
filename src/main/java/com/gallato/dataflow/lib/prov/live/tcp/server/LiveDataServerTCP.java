/*
 * Accepts TCP connections for live data and passes each new socket to SignInIO. Signed-in clients
 * are kept as ClientIO objects in a set, and their subscriptions are kept in a Subscriptions table
 * keyed by type descriptor. The public ILiveDataServer methods (send, setConnectionStatus, the
 * subscription-info calls and cancel) change no state directly. Instead they queue a custom
 * callback on the acceptor's IO service, so the shared fields are changed from that service's
 * callbacks, like socket events. Each data record is encoded once and written to every subscriber
 * from a duplicated buffer. Clients whose pending writes reach clientWriteQueueLimit are
 * disconnected. Accepting pauses while connectedCount is at connectionsLimit. When info logging is
 * enabled, a timer logs throughput every statistics interval.
 */
package com.gallato.dataflow.lib.prov.live.tcp.server;

import com.gallato.asio.lib.api.Acceptor;
import com.gallato.asio.lib.api.IHandleAccept;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.SignIn;
import com.gallato.asio.lib.api.protocol.GallaToDefaultConfiguration;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.RecordWriter;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.live.server.ILiveDataServer;
import com.gallato.dataflow.lib.api.live.server.ISubscriptionInfo;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.statistics.ClientType;
import com.gallato.dataflow.lib.api.statistics.IStatisticsService;
import com.gallato.dataflow.lib.prov.live.server.Subscriptions;
import com.gallato.dataflow.lib.prov.live.tcp.ConnectionStatus;
import com.gallato.dataflow.lib.prov.live.tcp.HandleWithData;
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

public class LiveDataServerTCP implements ILiveDataServer {

    private static final Logger logger = Logger.getLogger(LiveDataServerTCP.class);
    private static final String BIND_ERROR = "Bind error";
    /**
     * Consecutive bind errors tolerated before the server cancels itself.
     */
    private static final int MAX_CONNECTION_ATTEMPTS = 10;
    /**
     * Consecutive bind errors; a successful accept resets it to 0.
     */
    private int connectionAttemps;
    protected final Duration signinTimeout;
    protected final Duration minimumClientKeepAlive;
    protected final Duration serverKeepAlive;
    private final Duration serverTimeout;
    /**
     * Package-visible so ClientIO can start its idle timer with it.
     */
    final Duration noSubscriptionsTimeout;
    private final Duration statisticsTimeInterval;
    private final Subscriptions<ClientIO> subs;
    private final Set<ClientIO> clients;
    private final Acceptor acceptor;
    private final Timer statisticsTimer;
    private final int connectionsLimit;
    private final String identifier;
    private final IClientPermissionsProvider permissionProvider;
    private final List<IServerListener> listeners;
    /**
     * Read by this class when forwarding data, against each ClientIO's pending write count.
     */
    final int clientWriteQueueLimit;
    /**
     * Absolute time in ms of the next statistics tick. It is advanced by the interval each tick,
     * so handler delays do not make the schedule drift.
     */
    private long statistics_expire_time;
    private int clientSerialCounter;
    private int connectedCount;
    private int incomingRecordCount;
    private int outgoingRecordCount;
    /**
     * Snapshot of the IO service's byte counters at the start of the current interval; the tick
     * logs the difference.
     */
    private long ioReadBytes;
    private long ioWriteBytes;
    /**
     * Last data-source status broadcast; a newly added client is told about it only when it is
     * true.
     */
    private boolean connectedToDataSource;
    /**
     * Pending writes across all clients, raised and lowered by ClientIO and shown in the
     * statistics line.
     */
    int queued_writes;
    private final IStatisticsService statistics;

    public LiveDataServerTCP(IOService service, IClientPermissionsProvider clientPermissionsProvider, int port, String identifier, int connectionsLimit, int clientWriteQueueLimit) {

        this.connectionAttemps = 0;

        signinTimeout = new Duration(10, Duration.Unit.SECONDS);
        minimumClientKeepAlive = new Duration(2, Duration.Unit.SECONDS);
        serverKeepAlive = GallaToDefaultConfiguration.DEFAULT_KEEPALIVE;
        serverTimeout = GallaToDefaultConfiguration.DEFAULT_TIME_OUT;
        noSubscriptionsTimeout = new Duration(10, Duration.Unit.SECONDS);
        statisticsTimeInterval = new Duration(5, Duration.Unit.SECONDS);
        clients = new HashSet<ClientIO>();

        this.clientSerialCounter = 0;
        this.connectedCount = 0;

        this.connectedToDataSource = false;
        this.queued_writes = 0;
        this.statistics = DataflowLocator.getStatisticsService();
        this.listeners = new LinkedList<IServerListener>();

        this.identifier = identifier;
        this.connectionsLimit = connectionsLimit;
        this.clientWriteQueueLimit = clientWriteQueueLimit;

        subs = new Subscriptions<ClientIO>();
        acceptor = new Acceptor(service, port);
        // The statistics timer exists only when info logging is on; every use checks for null.
        statisticsTimer = (logger.isInfoEnabled() ? new Timer(service) : null);
        this.permissionProvider = clientPermissionsProvider;

        if (statisticsTimer != null) {
            statistics_expire_time = System.currentTimeMillis();
            resetStatisticsTimer();
        }

        // Accepting starts as soon as the server is built.
        listen();
    }

    private void listen() {
        logger.info("Listening on port " + acceptor.getPort());
        // An accept is one-shot, so the handler must call listen again to take the next
        // connection.
        acceptor.accept(handleAccept);
    }
    private final IHandleAccept handleAccept = new IHandleAccept() {

        public void handle_accept(TCPSocket socket, IOMessageCode error) {
            // A cancelled accept, as after cancel(), neither counts as an error nor re-arms
            // listening.
            if (!error.isCancelled()) {
                if (error.isOK()) {
                    connectionAttemps = 0;
                    connectionNew(socket);
                } else {
                    // Bind errors are recognised by their text. Starting from 0, the check runs
                    // before the increment, so the eleventh consecutive bind error is the one that
                    // cancels the server.
                    if (LiveDataServerTCP.BIND_ERROR.equals(error.toString())) {
                        if (connectionAttemps >= MAX_CONNECTION_ATTEMPTS) {
                            logger.error("Stopping the daemon because it has tried more than 10 times to connect without success");
                            cancel();
                        }
                        connectionAttemps++;
                    }
                    logger.warn("Accept error");
                }
                // At the limit no accept is left outstanding; connectionGone re-arms it when a
                // slot frees.
                if (connectedCount < connectionsLimit) {
                    listen();
                }
            } else {
                logger.debug("Accept cancelled");
            }
        }
    };

    private void connectionNew(TCPSocket socket) {
        // The slot is counted before sign-in, so connections still signing in also count toward
        // the limit. Ids start at 1 and are never reused.
        connectedCount++;
        int id = ++clientSerialCounter;
        logger.info("New connection " + id + " (" + connectedCount + " connections)");
        for (IServerListener listener : listeners) {
            listener.newConnection(id);
        }
        // Sign-in ends either in addClient or in signinFailed, which each lead back here for
        // bookkeeping.
        new SignInIO(this, socket, id).start();
    }

    private void connectionGone() {
        // Only at the limit is no accept pending, so listening resumes before the count drops. It
        // does not resume after the acceptor was cancelled.
        if (connectedCount == connectionsLimit) {
            if (!acceptor.isCancelled()) {
                listen();
            }
        }
        connectedCount--;
    }

    /**
     * Starts a new interval: record counters are zeroed, byte counters are snapshotted, and the
     * timer is set for the next absolute expiry.
     */
    private void resetStatisticsTimer() {
        IOService service = acceptor.getIOService();
        outgoingRecordCount = 0;
        incomingRecordCount = 0;
        ioReadBytes = service.getReadCount();
        ioWriteBytes = service.getWriteCount();
        statistics_expire_time += statisticsTimeInterval.inMillis();
        statisticsTimer.set_expire_time(statistics_expire_time);
        statisticsTimer.wait(handleTimeout);
    }

    /**
     * Values up to 9999 are printed as is; larger ones are scaled. For example, 12000 gives
     * 12000/1024 = 11.7, printed as "12 k", and 20000000 exceeds 9999 k, so it becomes
     * 20000000/1048576 = 19.1, printed as "19 M".
     */
    private static String speedToString(float itemsPerSecond) {
        int v = Math.round(itemsPerSecond);

        if (v <= 9999) {
            return v + " ";
        }
        v = Math.round(itemsPerSecond / 1024.0f);
        if (v <= 9999) {
            return v + " k";
        }
        v = Math.round(itemsPerSecond / 1048576.0f);
        return v + " M";
    }
    private final IHandleTimeout handleTimeout = new IHandleTimeout() {

        public void handle_timeout(IOMessageCode error) {
            if (error.isOK()) {
                IOService service = acceptor.getIOService();
                // Rates divide by the nominal interval, not the measured elapsed time. For
                // example, 51200 bytes in 5 s is 10240 per second, printed as "10 k".
                long read_bytes = (service.getReadCount() - ioReadBytes);
                long write_bytes = (service.getWriteCount() - ioWriteBytes);
                float seconds = 0.001F * statisticsTimeInterval.inMillis();

                // The per-client average is outgoing records divided by the current client count,
                // or "-" when there are no clients.
                logger.info("I/O stats: reads " + LiveDataServerTCP.speedToString((float) read_bytes / seconds) + "b/s, writes " + LiveDataServerTCP.speedToString((float) write_bytes / seconds) + "b/s, in " + LiveDataServerTCP.speedToString((float) incomingRecordCount / seconds) + "/s, out " + LiveDataServerTCP.speedToString((float) outgoingRecordCount / seconds) + "/s, clients " + clients.size() + ", avg " + (clients.isEmpty() ? "-" : LiveDataServerTCP.speedToString((float) outgoingRecordCount / seconds / (float) clients.size())) + "/client/s, queued " + queued_writes);
                resetStatisticsTimer();
            }
        }
    };

    IClientPermissions getPermissions(SignIn signin) {
        // Permissions are chosen by the group named in the sign-in record.
        return permissionProvider.getPermissions(signin.get_group());
    }

    void addClient(TCPSocket socket, IClientPermissions permissions, Duration client_keep_alive, int serial_number) {
        // The socket's write priority comes from the client's permissions.
        socket.setDefaultPriority(permissions.getPriority());
        ClientIO client = new ClientIO(client_keep_alive, serverTimeout, serial_number, permissions, this, socket);

        clients.add(client);
        logger.info("Added client " + serial_number + " (" + clients.size() + " clients)");
        for (IServerListener listener : listeners) {
            listener.addedClient(serial_number);
        }

        if (connectedToDataSource) {
            // A client added while the source is connected gets a ConnectionStatus(true) before
            // any data.
            client.send(RecordWriter.allocate_and_encode(new ConnectionStatus(true)));
        }

        statistics.addClient(ClientType.TCP_Live);
    }

    void signinFailed(int serial_number, String reason) {
        logger.info("Signin failed " + serial_number + " | " + reason + " (" + connectedCount + " connections)");
        for (IServerListener listener : listeners) {
            listener.signinFailed(serial_number, reason);
        }
        // A failed sign-in also frees its connection slot.
        connectionGone();
    }

    String getServerIdentifier() {
        return identifier;
    }

    void removeClient(ClientIO client) {
        // Called from ClientIO.cancel; every subscription of the client is dropped before its slot
        // is freed.
        subs.removeAll(client);
        clients.remove(client);
        connectionGone();

        int id = client.serial_number();
        logger.info("Removed client " + id + " (" + clients.size() + " clients, " + connectedCount + " connections)");
        for (IServerListener listener : listeners) {
            listener.removedClient(id);
        }

        statistics.removeClient(ClientType.TCP_Live);
    }

    int subscribe(TypeDescriptor descriptor, ClientIO client) throws Subscriptions.AlreadySet {
        // The returned handle is what the client receives in HandleAlias and later sees in
        // HandleWithData records.
        return subs.addObject(descriptor, client);
    }

    void unsubscribe(TypeDescriptor descriptor, ClientIO client) throws Subscriptions.NotSet {
        subs.removeObject(descriptor, client);
    }

    @Override
    public void addSubscriptionInfo(final ISubscriptionInfo info) {
        // The table changes inside an IO service callback rather than on the calling thread.
        acceptor.getIOService().addCustomCallback(new IHandleCustomCallback() {

            public void handle_custom_callback() {
                subs.addSubscriptionInfo(info);
            }
        });
    }

    @Override
    public void removeSubscriptionInfo(final ISubscriptionInfo info) {
        acceptor.getIOService().addCustomCallback(new IHandleCustomCallback() {

            public void handle_custom_callback() {
                subs.removeSubscriptionInfo(info);
            }
        });
    }

    private void setConnectionStatusIoThread(boolean connectedToDataSource) {
        // Broadcasts only on a change. One encoded buffer is duplicated per client so each write
        // has its own position over the shared bytes.
        if (this.connectedToDataSource != connectedToDataSource) {
            this.connectedToDataSource = connectedToDataSource;

            IRecord record = new ConnectionStatus(connectedToDataSource);
            ByteBuffer buffer = RecordWriter.allocate_and_encode(record);
            for (ClientIO client : clients) {
                client.send(buffer.duplicate());
            }
        }
    }

    @Override
    public void send(final TypeDescriptor descriptor, final byte[] bytes) {
        acceptor.getIOService().addCustomCallback(new IHandleCustomCallback() {

            public void handle_custom_callback() {
                // Any arriving data marks the source as connected, which broadcasts the status if
                // it was not.
                setConnectionStatusIoThread(true);

                incomingRecordCount++;
                Subscriptions.Entry<ClientIO> entry = subs.getObjects(descriptor);
                // A null entry means no subscribers: the record counts as incoming but is not
                // forwarded.
                if (entry != null) {
                    IRecord record = new HandleWithData(entry.handle, bytes);
                    ByteBuffer buffer = RecordWriter.allocate_and_encode(record);
                    // Counts every subscriber in the entry, including any disconnected below.
                    outgoingRecordCount += entry.objects.size();
                    // Clients are collected and cancelled after the loop. cancel removes their
                    // subscriptions through removeClient, which would change the collection being
                    // iterated.
                    List<ClientIO> toKill = new LinkedList<ClientIO>();
                    for (ClientIO client : entry.objects) {
                        // With a limit of 100, a client with 99 pending writes gets the record,
                        // and one with 100 is disconnected.
                        if (client.getWriteQueueSize() < clientWriteQueueLimit) {
                            client.send(buffer.duplicate());
                        } else {
                            toKill.add(client);
                        }
                    }
                    for (ClientIO client : toKill) {
                        logger.warn("Disconnecting a client with a big number of pending requests: " + client.getWriteQueueSize());
                        client.cancel("Write queue too large");
                    }
                }
            }
        });
    }

    @Override
    public void setConnectionStatus(final boolean connectedToDataSource) {
        acceptor.getIOService().addCustomCallback(new IHandleCustomCallback() {

            public void handle_custom_callback() {
                setConnectionStatusIoThread(connectedToDataSource);
            }
        });
    }

    @Override
    public void cancel() {
        acceptor.getIOService().addCustomCallback(new IHandleCustomCallback() {

            public void handle_custom_callback() {
                acceptor.cancel();
                if (statisticsTimer != null) {
                    statisticsTimer.cancel();
                }
                // A copy is iterated because each client's cancel removes it from clients.
                for (ClientIO client : new ArrayList<ClientIO>(clients)) {
                    client.cancel("Killed by parent");
                }
            }
        });
    }
}
