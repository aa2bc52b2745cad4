/*
 * Keeps a TCP session to a live data server and routes received data records to per-descriptor
 * listeners. A subscribe or time query made while NotConnected opens the session, which goes
 * through Connecting, SendingSignIn and WaitingSignIn to Connected once the server answers the
 * sign-in. The subscribe, unsubscribe, listener and time-query methods queue their work on the
 * IOService with addCustomCallback, sharing unlocked fields such as state, reader and writer with
 * the socket callbacks. Outstanding requests are counted, and the session closes when none remain
 * and no subscriptions are left; after errors it reconnects only if the reconnect flag is set and
 * something still needs serving.
 */
package com.gallato.dataflow.lib.prov.live.tcp.provider.asio;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleConnect;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IHandleWrite;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError;
import com.gallato.asio.lib.api.protocol.session.IHandleReadRecordKeepAlive;
import com.gallato.asio.lib.api.protocol.session.IHandleWriteKeepAlive;
import com.gallato.asio.lib.api.protocol.session.RecordReaderKeepAlive;
import com.gallato.asio.lib.api.protocol.session.WriterKeepAlive;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.GallaToDefaultConfiguration;
import com.gallato.data.lib.api.dataserver.ConnectionStatus;
import com.gallato.data.lib.api.dataserver.EventRaceWithData;
import com.gallato.data.lib.api.dataserver.EventWithData;
import com.gallato.data.lib.api.dataserver.HandleAlias;
import com.gallato.data.lib.api.dataserver.HandleWithData;
import com.gallato.data.lib.api.dataserver.LiveDataRequest;
import com.gallato.data.lib.api.dataserver.LiveDataRequestResponse;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.protocol.SignIn;
import com.gallato.data.lib.api.protocol.UTCTime;
import com.gallato.dataflow.lib.api.live.IConnectionListener;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.live.ITimeOfServer;
import com.gallato.dataflow.lib.prov.live.provider.DataProviderSubscriptions;
import com.gallato.dataflow.lib.prov.live.tcp.provider.RecordFactoryProvider;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.autolog.Logger;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LiveDataClientTCPASIO implements ILiveDataProvider {

    private static final Logger LOGGER = Logger.getLogger(LiveDataClientTCPASIO.class);

    /**
     * Priority handed to RecordReaderKeepAlive for this client's reads.
     */
    private static final int readerPriority = 1000;
    /**
     * Delay between failed connect attempts in Connector; reconnects after a dropped session use a
     * severity-based delay instead.
     */
    private static final Duration myReconnect = GallaToDefaultConfiguration.DEFAULT_RECONNECT;
    /**
     * Keep-alive period offered to the server in our SignIn; the writer later uses the period from
     * the server's reply.
     */
    private static final Duration myKeepAlive = GallaToDefaultConfiguration.DEFAULT_KEEPALIVE;
    /**
     * Read timeout for the reader, in milliseconds; exceeding it reports ReadTimeout to
     * handleKeepAliveError.
     */
    private static final Duration myTimeout = GallaToDefaultConfiguration.DEFAULT_TIME_OUT;

    private final DataProviderSubscriptions subscriptions = new DataProviderSubscriptions();
    /**
     * Filled from HandleAlias records so that HandleWithData records, which carry only an int
     * handle, can be resolved to a descriptor; a later alias for the same handle replaces the
     * earlier one.
     */
    private final Map<Integer, TypeDescriptor> handle_to_descriptor = new HashMap<Integer, TypeDescriptor>(); //Map from int handle to TypeDescriptor
    private final List<IConnectionListener> connection_listeners = new LinkedList<IConnectionListener>();
    private final IRecordFactory factory = new RecordFactoryProvider(); //Record factory used by the reader
    private final IOService service;
    private final SocketAddress address;
    private final boolean reconnect;
    private final String signinGroup;
    private final String identifier;

    /**
     * Created when the socket connects and cleared by connectionError; a null reader means there
     * is no session, which is how connectionError ignores repeated errors.
     */
    private RecordReaderKeepAlive reader = null;
    /**
     * Created only after the server's SignIn reply, so requests can be sent only in Connected
     * state.
     */
    private WriterKeepAlive writer = null;
    private State state = State.NotConnected;
    private ITimeOfServer time_callback = null;
    /**
     * Clock reading taken just after the time request is queued, used to measure the round trip.
     */
    private long send_time;
    /**
     * Requests sent but not yet answered by a LiveDataRequestResponse or UTCTime record.
     */
    private int pendingRequests;
    /**
     * Whether the server reports its data source as reachable, tracked apart from state; listeners
     * hear only changes.
     */
    private boolean connectedToDataSource = false;

    /**
     * NotConnected is the only state from which subscribe and getTimeOfServer start a connection;
     * in the intermediate states they wait for the sign-in, which sends everything stored.
     */
    public static enum State {

        NotConnected,
        Connecting,
        SendingSignIn,
        WaitingSignIn,
        Connected;
    }

    /**
     * Prepare to connect to a server at the given address
     *
     * @param ioservice               service used for connection and IO
     * @param addr     address of the server
     */
    public LiveDataClientTCPASIO(
            IOService ioservice,
            SocketAddress addr,
            boolean reconnect,
            String signinGroup,
            String identifier) {
        this.service = ioservice;
        this.address = addr;
        this.reconnect = reconnect;
        this.signinGroup = signinGroup;
        this.identifier = identifier;
    }

    /**
     * State leaves NotConnected before the attempt starts, so calls made in the meantime do not
     * open a second socket.
     */
    private void connect() {
        state = State.Connecting;
        LOGGER.warn("Connecting to " + address);
        new Connector(service).start();
    }
    /**
     * One connection attempt with its own socket. On failure it registers itself as the timeout
     * handler and retries on the same socket after myReconnect, without consulting the reconnect
     * flag or the subscriptions.
     */
    private class Connector implements IHandleConnect, IHandleTimeout {

        private final TCPSocket socket;

        private Connector(IOService service) {
            this.socket = new TCPSocket(service);
        }

        void start(){
            socket.connect(address, this);
        }

        @Override
        public void handle_connect(IOMessageCode error) {
            if (error.isOK()) {
                LOGGER.warn("Connected to " + address);
                // The reader is set up before the sign-in is written so that the server's reply
                // can be read; it also marks that a session exists.
                reader = new RecordReaderKeepAlive(socket,
                        factory, handleReadRecordKeepAlive,
                        handleKeepAliveError, myTimeout.inMillis(),
                        readerPriority);
                SignIn sign_in = new SignIn(
                        signinGroup,
                        identifier,
                        0L,
                        myKeepAlive);
                // SendingSignIn lasts until handleWrite confirms the write and moves on to
                // WaitingSignIn.
                state = State.SendingSignIn;
                socket.write(
                        RecordWriter.allocate_and_encode(sign_in),
                        handleWrite);
            } else {
                LOGGER.error("Error connecting to " + address + ": " + error);
                // Listeners hear every failed attempt, not just the first.
                for (IConnectionListener listener : connection_listeners) {
                    listener.connectError(error.toString());
                }
                Asio.waitFromNowOnce(socket.getIOService(),
                        myReconnect,
                        this);
            }
        }

        @Override
        public void handle_timeout(IOMessageCode error) {
            // A cancelled or failed timer ends the retry loop.
            if (error.isOK()) {
                start();
            }
        }
    }

    /**
     * Fires connected or disconnected only when the value changes, so repeated reports, such as
     * each data record calling it with true, notify once.
     */
    private void setConnectedStatus(boolean connectedToDataSource) {
        if (this.connectedToDataSource != connectedToDataSource) {
            this.connectedToDataSource = connectedToDataSource;
            if (connectedToDataSource == true) {
                for (IConnectionListener listener : connection_listeners) {
                    listener.connected();
                }
            } else {
                for (IConnectionListener listener : connection_listeners) {
                    listener.disconnected();
                }
            }
        }
    }

    /**
     * Tears down the session and decides on reconnection; severity doubles as the reconnect delay
     * in seconds, at least 1. For example, a read timeout gives 5 s, the closing call from
     * finishRequest gives 0 and thus 1 s, and record-order errors give 20 s. Without a reader
     * there is no session, so a second report of the same failure does nothing.
     */
    private void connectionError(
            int severity,
            Object reason) {
        if (reader == null) {
            return;
        }
        state = State.NotConnected;
        LOGGER.warn("Disconnected | " + reason);
        setConnectedStatus(false);
        reader.cancel();
        if (writer != null) {
            writer.cancel();
        }
        reader = null;
        writer = null;
        // Reconnects only if enabled and a subscription or time query still waits; handleTimeout
        // checks this again when the delay ends.
        if (reconnect
                && (!subscriptions.isEmpty()
                || time_callback != null)) {
            // Connecting here keeps subscribe and getTimeOfServer from starting a parallel
            // connection during the delay.
            state = State.Connecting;

            Asio.waitFromNowOnce(service,
                    new Duration(
                    Math.max(1, severity),
                    Duration.Unit.SECONDS),
                    handleTimeout);
        } else {
            // Without a reconnect the subscriptions and the pending time query are cleared, so
            // later data could never reach stale listeners and a later time query starts anew.
            subscriptions.clear();
            time_callback = null;
        }
    }

    private final IHandleKeepAliveError handleKeepAliveError
            = (error, type) -> {
                // A read timeout waits 5 s before reconnecting; any other keep-alive error waits 1
                // s.
                if (type == IHandleKeepAliveError.KeepAliveError.ReadTimeout) {
                    connectionError(5, "Timeout");
                } else {
                    connectionError(1, error);
                }
            };

    /**
     * Dispatches by state. In Connected each record type goes to its handler; in WaitingSignIn
     * only SignIn or Shutdown is accepted; a record in any other state ends the session with
     * severity 20.
     */
    private final IHandleReadRecordKeepAlive handleReadRecordKeepAlive = new IHandleReadRecordKeepAlive() {

        @Override
        public void handle_read_record_keep_alive(IRecord record) {
            if (LOGGER.isTraceEnabled() && record != null) {
                LOGGER.trace(record);
            }
            if (state == State.Connected) {
                if (record == null) {
                    LOGGER.warn("Ignoring null record");
                } else if (record instanceof HandleAlias) {
                    gotAlias((HandleAlias) record);
                } else if (record instanceof LiveDataRequestResponse) {
                    gotLiveDataRequestResponse((LiveDataRequestResponse) record);
                } else if (record instanceof HandleWithData) {
                    // Handle-based data is resolved through the alias map, while the event records
                    // below carry their descriptor fields inline.
                    final HandleWithData hwd = ((HandleWithData) record);
                    gotHandleWithData(hwd.getHandle(), hwd.getBytes());
                } else if (record instanceof EventWithData) {
                    final EventWithData ewd = (EventWithData) record;
                    final TypeDescriptor descriptor = new TypeDescriptor(ewd.getEvent(), ewd.getType());
                    gotData(descriptor, ewd.getBytes());
                } else if (record instanceof EventRaceWithData) {
                    final EventRaceWithData erwd = (EventRaceWithData) record;
                    final TypeDescriptor descriptor = new TypeDescriptor(erwd.getEventRace(), erwd.getType());
                    gotData(descriptor, erwd.getBytes());
                } else if (record instanceof Shutdown) {
                    final Shutdown shutdown = (Shutdown) record;
                    // The server's shutdown severity sets the reconnect delay.
                    connectionError(shutdown.getSeverity(), "Connection shut down | " + shutdown);
                } else if (record instanceof UTCTime) {
                    gotTimeOfServer((UTCTime) record);
                } else if (record instanceof ConnectionStatus) {
                    // Data-source reachability as reported by the server, separate from the TCP
                    // session state.
                    setConnectedStatus(((ConnectionStatus) record).getConnectedToDataSource());
                } else {
                    LOGGER.warn("Ignoring record " + record.getHeader());
                }
            } else if (state == State.WaitingSignIn) {
                if (record instanceof SignIn) {
                    SignIn sign_in = (SignIn) record;
                    // The writer uses the keep-alive period from the server's reply, not the one
                    // we offered.
                    writer = new WriterKeepAlive(
                            reader.getSocket(),
                            handleKeepAliveError,
                            sign_in.get_keep_alive().inMillis());
                    LOGGER.info("Connected to " + sign_in.get_identifier() + " (client " + sign_in.custom() + ")");
                    state = State.Connected;
                    // Reset before re-sending, because requests from an earlier session will never
                    // be answered.
                    pendingRequests = 0;
                    // Every stored subscription is sent, which also covers ones added while
                    // connecting.
                    sendSubscriptionRequests();
                    // A time query made before the session was ready is sent now.
                    if (time_callback != null) {
                        queryTimeOfServer();
                    }
                } else if (record instanceof Shutdown) {
                    Shutdown shutdown = (Shutdown) record;
                    connectionError(shutdown.getSeverity(), "Connection refused | " + shutdown);
                } else {
                    // Any other record before sign-in completes ends the session with severity 20,
                    // so a reconnect, if any, waits 20 s.
                    connectionError(20, "Expecting sign-in record");
                }
            } else {
                connectionError(20, "Reading in wrong state");
            }
        }
    };

    /**
     * Completion of the sign-in write; a failed write drops the attempt with a 1 s delay.
     */
    private final IHandleWrite handleWrite = error -> {
        if (error.isOK()) {
            state = State.WaitingSignIn;
        } else {
            connectionError(1, error);
        }
    };

    /**
     * Reconnect timer set by connectionError. A cancelled timer changes nothing, and the need is
     * checked again because the last subscription or time query may have gone during the delay.
     */
    private final IHandleTimeout handleTimeout = error -> {
        if (error.isCancelled()) {
            return;
        }
        if (subscriptions.isEmpty() && time_callback == null) {
            state = State.NotConnected; //Do not connect
        } else {
            connect();
        }
    };

    /**
     * Write completion for requests; only failures matter, and they end the session with a 1 s
     * delay.
     */
    private final IHandleWriteKeepAlive handleWriteKeepAlive = error -> {
        if (!error.isOK()) {
            connectionError(1, error);
        }
    };

    private void queryTimeOfServer() {
        sendRequest(new UTCTime(0L));
        send_time = System.currentTimeMillis();
    }

    /**
     * Estimates server time by assuming the reply took half the round trip. A request sent at 1000
     * ms and answered at 1061 ms with server time 5000 gives a duration of 61, so 5030 is reported
     * with an uncertainty of 31. Integer division puts the odd millisecond into the uncertainty.
     */
    private void gotTimeOfServer(UTCTime time) {
        if (time_callback != null) {
            long now = System.currentTimeMillis();
            long duration = now - send_time;
            time_callback.gotTimeOfServer(
                    time.getTime() + duration / 2,
                    duration - duration / 2);
            // Cleared before finishRequest so a new query can be made and, with no subscriptions
            // left, the connection closes without a reconnect.
            time_callback = null;
            finishRequest();
        } else {
            LOGGER.warn("Got unexpected UTCTime record");
        }
    }

    private void gotAlias(HandleAlias record) {
        int handle = record.getHandle();
        TypeDescriptor descriptor = record.getTypeDescriptor();
        handle_to_descriptor.put(handle, descriptor);
        LOGGER.debug("Handle " + handle + " = " + descriptor);
    }

    /**
     * Only logs the outcome; a denied or failed request is not retried, but it still counts as
     * answered.
     */
    private void gotLiveDataRequestResponse(LiveDataRequestResponse response) {
        LiveDataRequest request = response.getRequest();
        String st = "Request response: "
                + request.getDescriptor() + " "
                + (request.subscribe() ? "on" : "off") + " "
                + (response.isOK() ? "Ok" : response.isDenied()
                ? "Denied" : "Error");
        if (response.getMessage() != null) {
            st += " (" + response.getMessage() + ")";
        }
        LOGGER.debug(st);
        finishRequest();
    }

    private void gotData(TypeDescriptor descriptor, byte[] data) {
        // A null list means nothing is subscribed to this descriptor.
        List<ILiveDataListener> listeners = subscriptions.getListener(descriptor);
        if (listeners != null) {
            // Receiving subscribed data shows the data source is reachable, so the status turns
            // true even without a ConnectionStatus record.
            setConnectedStatus(true);
            for (ILiveDataListener listener : listeners) {
                listener.liveData(data);
            }
        } else {
            LOGGER.debug("Not subscribing to: " + descriptor);
        }
    }

    private void gotHandleWithData(int handle, byte[] b) {
        TypeDescriptor descriptor = handle_to_descriptor.get(handle);
        if (descriptor != null) {
            gotData(descriptor, b);
        } else {
            LOGGER.warn("Received data (" + descriptor + ") for unknown handle " + handle);
        }
    }

    /**
     * Needs the writer, so it is called only in Connected state; each request is counted until
     * finishRequest sees its answer.
     */
    private void sendRequest(IRecord record) {
        pendingRequests++;
        writer.write(
                RecordWriter.allocate_and_encode(record),
                handleWriteKeepAlive);
    }

    /**
     * Closes an idle session. When the last answer arrives and no subscriptions remain, for
     * example after unsubscribing the last descriptor, connectionError runs with severity 0 and,
     * with no time query waiting, does not reconnect.
     */
    private void finishRequest() {
        pendingRequests--;
        if (pendingRequests == 0 && subscriptions.isEmpty()) {
            connectionError(0, "No subscriptions - closing connection");
        }
    }

    private void sendSubscriptionRequest(
            TypeDescriptor descriptor,
            boolean subscribeOn) {
        LiveDataRequest request = new LiveDataRequest(
                descriptor,
                subscribeOn);
        LOGGER.debug("Adding a subscription to: " + request);
        sendRequest(request);
    }

    private void sendSubscriptionRequests() {
        for (TypeDescriptor descriptor : subscriptions.getSubscriptions()) {
            sendSubscriptionRequest(descriptor, true);
        }
    }

    @Override
    public String getIdentifier() {
        return "tcp " + address;
    }

    @Override
    public void getTimeOfServer(ITimeOfServer callback) {
        // Null is rejected on the calling thread, before anything is queued.
        if (callback == null) {
            throw new NullPointerException();
        }
        service.addCustomCallback(() -> {
            //Is there already a time query active
            if (time_callback != null) {
                // A second callback arriving while a query is pending is dropped and never called.
                return;
            }
            time_callback = callback;
            // In the intermediate connecting states the stored callback is served once sign-in
            // completes.
            if (state == State.Connected) {
                queryTimeOfServer();
            } else if (state == State.NotConnected) {
                connect();
            }
        });
    }

    @Override
    public void addConnectionListener(IConnectionListener listener) {
        service.addCustomCallback(() -> connection_listeners.add(listener));
    }

    @Override
    public void removeConnectionListener(IConnectionListener listener) {
        service.addCustomCallback(() -> connection_listeners.remove(listener));
    }

    @Override
    public void close() {
    }

    @Override
    public void subscribe(TypeDescriptor descriptor, ILiveDataListener listener) {
        service.addCustomCallback(() -> {
            // The listener is stored first, so a connection opened below sends it at sign-in.
            subscriptions.setListener(descriptor, listener);
            // Connected sends the request now and NotConnected opens a session; the other states
            // need nothing, since sign-in sends all subscriptions.
            if (state == State.Connected) {
                sendSubscriptionRequest(descriptor, true);
            } else if (state == State.NotConnected) {
                LOGGER.warn("Live data provider disconnected. Connecting...");
                connect();
            }
        });
    }

    @Override
    public void unsubscribe(TypeDescriptor descriptor, ILiveDataListener listener) {
        service.addCustomCallback(() -> {
            try {
                // An off request goes out only when clearListener returns false and the session is
                // Connected; otherwise nothing is sent. An unknown pairing raises NotSet, which is
                // only logged.
                boolean pendingListeners = subscriptions.clearListener(descriptor, listener);
                if (state == State.Connected && pendingListeners == false) {
                    sendSubscriptionRequest(descriptor, false);
                }
            } catch (DataProviderSubscriptions.NotSet ex) {
                LOGGER.warn(null, ex);
            }
        });
    }

    public State getState() {
        return state;
    }

    @Override
    public boolean isLiveConnected() {
        // Reflects the TCP session state only; data-source reachability is tracked separately in
        // connectedToDataSource.
        return getState() == State.Connected;
    }
}
