/*
 * Serves stored-data requests by sending them as get records over a TCP connection to a data
 * server and handing each matching put answer back to its request. Public calls build a request
 * and pass it to addGet, which queues it through a service callback; checkQueue then either starts
 * a ConnectIO or sends queued requests on the open Connection. ConnectIO connects, exchanges
 * SignIn records and creates the Connection, after which connectSuccess sets the per-connection
 * request limit and drains the queue. Sent requests wait in awaitingAnswer under their reference
 * number until the reader delivers a PutBase carrying the same number. The connection is closed
 * once the limit has been answered, after a short idle spell, or on a keep-alive or write error;
 * cancel fails the waiting requests and calls checkQueue, which reconnects for anything still
 * queued.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.asio;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleConnect;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IHandleWrite;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError;
import com.gallato.asio.lib.api.protocol.session.IHandleReadRecordKeepAlive;
import com.gallato.asio.lib.api.protocol.session.IHandleWriteKeepAlive;
import com.gallato.asio.lib.api.protocol.session.RecordReaderKeepAlive;
import com.gallato.asio.lib.api.protocol.session.WriterKeepAlive;
import com.gallato.asio.lib.api.record.IHandleReadRecord;
import com.gallato.asio.lib.api.record.RecordReader;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.GallaToDefaultConfiguration;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.protocol.AbstractRecordFactory;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.data.lib.api.protocol.SignIn;
import com.gallato.data.lib.api.provider.ILatestDataCallback;
import com.gallato.data.lib.api.provider.ISequenceDataCallback;
import com.gallato.data.lib.api.provider.ISequenceIntervalCallback;
import com.gallato.dataflow.lib.api.stored.AbstractStoreDataProvider;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetBase;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceNumber;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutBase;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceNumber;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.programparameters.GallaToDefaults;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class TCPStoredDataProviderASIO extends AbstractStoreDataProvider
{
    private static final Logger logger = Logger.getLogger(TCPStoredDataProviderASIO.class);
    private static final Duration connectRetryDelay = GallaToDefaultConfiguration.DEFAULT_RECONNECT;
    private static final Duration keepAlive = GallaToDefaultConfiguration.DEFAULT_KEEPALIVE;
    private static final Duration timeout = GallaToDefaultConfiguration.DEFAULT_TIME_OUT;
    /**
     * Idle time after the last outstanding answer before the connection is closed; sendRequests
     * cancels this timer when new requests go out.
     */
    private static final Duration requestTimeout = new Duration(50, Duration.Unit.MILLISECONDS);
    /**
     * Attempt number at which a failed connect fails every queued request instead of retrying.
     * checkQueue starts ConnectIO with attempt 1, so at this value the first failure already fails
     * the queue.
     */
    private static final int connectAttemptsBeforeError = 1;
    /**
     * Set from the server's sign-in reply in connectSuccess; checkQueue only compares against it
     * in the connected state.
     */
    private int maxRequestsPerConnection;

    private final String group;
    private final String login;

    /**
     * Moves to connecting in ConnectIO.start and to connected once the sign-in reply is read. It
     * returns to notConnected in cancel or after a failure at the last attempt; during a retry it
     * stays connecting, so checkQueue starts no second ConnectIO.
     */
    private static enum ConnectState
    {
        notConnected, connecting, connected
    }

    private final Queue<GetBase<?>> requestQueue = new LinkedList<GetBase<?>>();
    /**
     * Requests written to the server but not yet answered, keyed by the reference number their
     * answer carries.
     */
    private final Map<Integer, GetBase<?>> awaitingAnswer = new HashMap<Integer, GetBase<?>>();
    private final IOService service;
    private final SocketAddress address;
    /**
     * Total requests sent, reported by getRequestStatus; getAndSet lets a reset read and zero it
     * without losing an increment in between.
     */
    private final AtomicInteger requestCount = new AtomicInteger();

    /**
     * Non-null only while connectState is connected; cancel clears it.
     */
    private Connection connection = null;
    private Timer cancelTimer = null;
    private int connectionCount = 0;
    /**
     * Requests sent on the current connection, compared with maxRequestsPerConnection and reset to
     * 0 in cancel.
     */
    private int sentRequests = 0;
    /**
     * Last reference number handed out, fed to GetBase.nextRefNum to get the next one.
     */
    private int requestCounter = 0;
    private ConnectState connectState = ConnectState.notConnected;

    /**
     * Builds answer records from the server's stream. The three known record types become the
     * matching put classes, and any other type yields null.
     */
    private static final IRecordFactory factory = new AbstractRecordFactory() {
        public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer)
        {
            // The record type is held in the upper 12 bits of the id
            switch (header.getId() & ~0xfffff)
            {
            case 0x20500000:
                return new PutSequenceData(header, buffer);
            case 0x20600000:
                return new PutLatestData(header, buffer);
            case 0x20900000:
                return new PutSequenceNumber(header, buffer);
            default:
                return null;
            }
        }
    };

    /**
     * Wraps the signed-in socket in a keep-alive reader and writer. Answers and keep-alive
     * failures come back to this object as the handler.
     */
    private class Connection implements IHandleReadRecordKeepAlive, IHandleKeepAliveError
    {
        private final RecordReaderKeepAlive reader;
        private final WriterKeepAlive writer;

        Connection(TCPSocket socket, Duration keepAlive)
        {
            // The reader's timeout comes from the default time-out. The writer's interval is the
            // constructor parameter, which ConnectIO takes from the server's sign-in reply rather
            // than from the static field.
            reader = new RecordReaderKeepAlive(socket, factory, this, this, timeout.inMillis());
            writer = new WriterKeepAlive(socket, this, keepAlive.inMillis());
        }

        void cancelIO()
        {
            reader.cancel();
            writer.cancel();
        }

        void write(ByteBuffer buffer, IHandleWriteKeepAlive handler)
        {
            writer.write(buffer, handler);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public void handle_read_record_keep_alive(IRecord record)
        {
            if (record == null)
                logger.warn("Received null record");
            else if (record instanceof PutBase)
            {
                PutBase<?> put = (PutBase<?>) record;
                // Removing the entry means a second answer with the same number is logged as an
                // unknown request.
                final GetBase get = awaitingAnswer.remove(put.getRefNum());
                if (get != null)
                    get.set(put);
                else
                    logger.error("Got answer to unknown request");
                // Only when no answers are outstanding does the connection either close, because
                // its limit was used up, or start the idle timer. For example, with a limit of 3,
                // the answer that empties the map after the third request closes it, and cancel
                // then reconnects if more requests are queued.
                if (awaitingAnswer.isEmpty())
                {
                    if (sentRequests == maxRequestsPerConnection)
                        cancel("Answered maximum allowed requests - closing connection", false);
                    else
                        cancelTimer = Asio.waitFromNowOnce(service, requestTimeout, new IHandleTimeout() {
                            @Override
                            public void handle_timeout(IOMessageCode error)
                            {
                                // A non-OK timer code is ignored, so only a timer that actually
                                // ran out closes the connection.
                                if (error.isOK())
                                    cancel("No more requests - closing connection", false);
                            }
                        });
                }
            }
            else
                logger.warn("Received unknown record: " + record);
        }

        @Override
        public void handle_keep_alive_error(IOMessageCode error, KeepAliveError type)
        {
            // A read timeout is logged as text, any other keep-alive error by its IO code; both
            // count as bad and are logged as warnings.
            cancel(type == KeepAliveError.ReadTimeout ? "Keep-alive timeout" : error, true);
        }
    }

    /**
     * Handles one connect attempt on a fresh socket: connect, write a SignIn, then read exactly
     * one SignIn back under a timer.
     */
    private class ConnectIO implements IHandleConnect, IHandleWrite, IHandleReadRecord
    {
        private final TCPSocket socket;
        private final int attempt;
        private Timer timeoutTimer;

        public ConnectIO(int attempt)
        {
            socket = new TCPSocket(service, GallaToDefaults.StoredDataAsioPriority);
            this.attempt = attempt;
        }

        protected void start()
        {
            connectState = ConnectState.connecting;
            logger.info("Connecting to " + address);
            socket.connect(address, this);
        }

        private void connectFail(Object mes)
        {
            // The cancelled check makes a second failure of the same attempt, such as the sign-in
            // timer and a read error together, take effect only once.
            if (!socket.cancelled())
            {
                socket.cancel();
                logger.info("Connect failed: " + mes);
                // On the last allowed attempt every queued request is failed and the state returns
                // to notConnected. Otherwise a new ConnectIO with attempt + 1 is started after
                // connectRetryDelay, and the state stays connecting meanwhile.
                if (attempt == connectAttemptsBeforeError)
                {
                    logger.info("Notifying " + requestQueue.size() + " requests of error");
                    for (GetBase<?> get : requestQueue)
                        get.setError();
                    requestQueue.clear();
                    connectState = ConnectState.notConnected;
                }
                else
                    Asio.waitFromNowOnce(service, connectRetryDelay, new IHandleTimeout() {
                        @Override
                        public void handle_timeout(IOMessageCode error)
                        {
                            if (error.isOK())
                                new ConnectIO(attempt + 1).start();
                        }
                    });
            }
        }

        @Override
        public void handle_connect(IOMessageCode error)
        {
            if (error.isOK())
            {
                final SignIn signIn = new SignIn(group, login, 1, keepAlive);
                socket.write(RecordWriter.allocate_and_encode(signIn), this);
            }
            else
                connectFail(error);

        }

        @Override
        public void handle_write(IOMessageCode error)
        {
            if (error.isOK())
            {
                // The server's sign-in reply must arrive within the keep-alive duration, or the
                // attempt fails with a sign-in timeout.
                timeoutTimer = Asio.waitFromNowOnce(service, keepAlive, new IHandleTimeout() {
                    @Override
                    public void handle_timeout(IOMessageCode error)
                    {
                        if (error.isOK())
                            connectFail("Sign-in timeout");
                    }
                });
                RecordReader.readOneRecord(socket, SignIn.signInFactory, this);
            }
            else
                connectFail(error);
        }

        @Override
        public void handle_read_record(IRecord record, IOMessageCode error)
        {
            // Cancelling the timer first keeps it from failing a good sign-in. If it had already
            // fired, the socket is cancelled and a further connectFail here does nothing.
            timeoutTimer.cancel();
            if (!error.isOK())
                connectFail(error);
            else if (record == null || !(record instanceof SignIn))
                connectFail("Expecting sign-in");
            else
            {
                SignIn signIn = (SignIn) record;
                // The connection runs with the keep-alive interval the server sent back, not the
                // one this side offered.
                connection = new Connection(socket, signIn.get_keep_alive());
                connectState = ConnectState.connected;
                // The reply's custom value is the server's per-connection request limit.
                connectSuccess(signIn.custom());
            }
        }

    }

    public TCPStoredDataProviderASIO(IOService service, SocketAddress address, String group, String login)
    {
        this.service = service;
        this.address = address;
        this.group = group;
        this.login = login;
    }

    private void cancel(Object mes, boolean bad)
    {
        // Acting only in the connected state means repeated calls, such as a write error followed
        // by a keep-alive error, tear the connection down once.
        if (connectState == ConnectState.connected)
        {
            if (bad)
                logger.warn(mes);
            else
                logger.info(mes);
            for (GetBase<?> get : awaitingAnswer.values())
                get.setError();
            awaitingAnswer.clear();
            connection.cancelIO();
            connection = null;
            if (cancelTimer != null)
                cancelTimer.cancel();
            sentRequests = 0;
            connectState = ConnectState.notConnected;
            // Requests still queued, for example those held back by the limit, trigger a new
            // connection here.
            checkQueue();
        }
    }

    private void sendRequests()
    {
        if (cancelTimer != null)
            cancelTimer.cancel();

        // Sends as many as the limit still allows. For example, with a limit of 10, 8 already sent
        // and 5 queued, 2 go out and 3 wait for the next connection.
        int reqs = Math.min(requestQueue.size(), maxRequestsPerConnection - sentRequests);
        logger.debug("Sending " + reqs + " requests");
        sentRequests += reqs;
        requestCount.addAndGet(reqs);
        final List<IRecord> toSend = new ArrayList<IRecord>(reqs);
        while (reqs-- != 0)
        {
            GetBase<?> get = requestQueue.poll();
            // Each request gets its slot before the batch is written, so an answer always finds
            // its entry.
            awaitingAnswer.put(get.getRefNum(), get);
            toSend.add(get);
        }
        // All selected requests are encoded into one buffer and written together.
        connection.write(RecordWriter.allocate_and_encode(toSend), new IHandleWriteKeepAlive() {

            @Override
            public void handle_write_keep_alive(IOMessageCode error)
            {
                // A failed write closes the connection and fails every awaiting request, including
                // those in this batch.
                if (!error.isOK())
                    cancel(error, true);
            }
        });
    }

    private void connectSuccess(long stored_max_req)
    {
        // Values outside 1 to Integer.MAX_VALUE mean no limit. For example, 0, -1 or 5,000,000,000
        // all become Integer.MAX_VALUE, while 200 stays 200.
        maxRequestsPerConnection = (int) ((stored_max_req > 0 && stored_max_req <= Integer.MAX_VALUE) ? stored_max_req
                : Integer.MAX_VALUE);
        ++connectionCount;
        logger.info("Signed in to " + address + ", max requests "
                + (maxRequestsPerConnection == Integer.MAX_VALUE ? "unlimited" : String.valueOf(maxRequestsPerConnection))
                + ", connection " + connectionCount);
        checkQueue();
    }

    /**
     * While connecting, queued requests wait for the checkQueue in connectSuccess. When connected
     * at the limit, they wait until the last answer closes the connection and cancel reconnects.
     */
    private void checkQueue()
    {
        if (!requestQueue.isEmpty())
            switch (connectState)
            {
            case notConnected:
                new ConnectIO(1).start();
                break;

            case connected:
                if (sentRequests < maxRequestsPerConnection)
                    sendRequests();
                break;
            case connecting:
                break;
            }
    }

    /**
     * Hands the request to the service as a custom callback instead of touching the queue on the
     * caller's thread.
     */
    private <R> void addGet(final GetBase<R> get)
    {
        service.addCustomCallback(new IHandleCustomCallback() {
            @Override
            public void handle_custom_callback()
            {
                // Reference numbers are assigned on the service thread inside this callback, so
                // the counter needs no locking. They run from 1 to 0xfffff, the 20 bits the record
                // id has for them, and then start at 1 again. Responses are matched back to
                // requests through this number in awaitingAnswer.
                get.setRefNum(requestCounter = GetBase.nextRefNum(requestCounter));
                requestQueue.add(get);
                checkQueue();
            }
        });
    }

    @Override
    public String getIdentifier()
    {
        return "tcp " + address;
    }

    @Override
    public String getRequestStatus(boolean reset)
    {
        // With reset, the count is returned and zeroed in one step.
        return "tcp:" + address + " " + (reset ? requestCount.getAndSet(0) : requestCount.get());
    }

    @Override
    public void getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime,
            ISequenceIntervalCallback callback)
    {
        // A zero bound is answered at once with an empty result on the caller's thread, without
        // any server request.
        if (fromTime == 0 || toTime == 0)
        {
            callback.setSequenceInterval(SequenceNumberResult.empty);
            return;
        }

        addGet(new GetSequenceNumber(descriptor, fromTime, toTime, callback));
    }

    @Override
    public void getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, Integer firstSequenceNumber, int max_count,
            ISequenceDataCallback callback)
    {
        addGet(new GetSequenceData(descriptor, intervals, firstSequenceNumber, max_count, callback));
    }

    @Override
    public void getLatestData(TypeDescriptor descriptor, List<UUID> objectIds, ILatestDataCallback callback)
    {
        addGet(new GetLatestData(descriptor, callback));
    }
}
