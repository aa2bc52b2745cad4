/*
 * Serves one accepted TCP client of the stored-data bridge: it decodes incoming records, requires
 * a sign-in first, then passes each query to the stored-data provider and writes the encoded
 * answer back. The constructor starts the keep-alive reader and a five-second sign-in timer.
 * handle_read_record_keep_alive then moves the state from reading_signin through writing_signin to
 * signin_ok. Queries are wrapped in ProcessGet runnables that run on the executor, and their
 * results go back to the IO service through sendResultBack before the shared writer is used. Any
 * error or timeout goes through cancel, which stops reader and writer and notifies the
 * CloseListener.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.AbstractRecordFactory;
import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.protocol.SignIn;
import com.gallato.asio.lib.api.protocol.GallaToDefaultConfiguration;
import com.gallato.asio.lib.api.protocol.GallaToProtocol;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError;
import com.gallato.asio.lib.api.protocol.session.IHandleReadRecordKeepAlive;
import com.gallato.asio.lib.api.protocol.session.IHandleWriteKeepAlive;
import com.gallato.asio.lib.api.protocol.session.RecordReaderKeepAlive;
import com.gallato.asio.lib.api.protocol.session.WriterKeepAlive;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordFactory;
import com.gallato.asio.lib.api.record.RecordWriter;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceNumber;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceNumberV1;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutBase;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceNumber;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceNumberV1;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class IncomingConnection implements IHandleReadRecordKeepAlive, IHandleKeepAliveError {

    /**
     * The connection is in reading_signin until the client's SignIn arrives, in writing_signin
     * while our reply is being sent, and in signin_ok once that reply is written. Only signin_ok
     * accepts queries, and any record that arrives in writing_signin closes the connection.
     */
    private enum State {
        reading_signin, writing_signin, signin_ok,
    }

    private final static Logger logger = StoredDataTcpBridge.logger;
    /**
     * Time allowed from construction until our sign-in reply has been written, so it covers both
     * reading the client's SignIn and sending ours.
     */
    private final static Duration signInTimeout = new Duration(5L, Duration.Unit.SECONDS);

    private final IStoredDataProvider provider;
    private final Executor executor;

    private final CloseListener listener;

    private final IOService service;

    private final RecordReaderKeepAlive reader;
    /**
     * Created only in gotSignIn, because its keep-alive interval comes from the client's SignIn;
     * it stays null before that, which cancel checks for.
     */
    private WriterKeepAlive writer = null;

    private final String prefix;
    /**
     * Connection number given by the bridge, used in the log prefix and as the identifier in our
     * sign-in reply.
     */
    private final int myNum;

    /**
     * Source of request ids for log lines; it is incremented in ProcessGet's constructor, which
     * runs from the read handler.
     */
    private int requestCount = 0;

    /**
     * Only sent to the client in the sign-in reply; nothing in this class counts requests against
     * it.
     */
    private final long reqLimit;

    private State state;

    /**
     * Set to null once sign-in succeeds. If the connection closes earlier, the timer still fires,
     * and cancel then returns early because the reader is already cancelled.
     */
    private Timer signInTimer = null;

    public IncomingConnection(TCPSocket socket, int myNum, long reqLimit,
            IStoredDataProvider provider, Executor executor, CloseListener listener) {

        this.myNum = myNum;
        this.prefix = "[" + myNum + "] ";
        this.reqLimit = reqLimit;
        this.provider = provider;
        this.executor = executor;
        this.listener = listener;

        this.service = socket.getIOService();

        // The reader decodes records with the shared static factory and reports both records and
        // keep-alive errors back to this object.
        reader = new RecordReaderKeepAlive(socket, factory, this, this,
                GallaToDefaultConfiguration.DEFAULT_TIME_OUT.inMillis());

        state = State.reading_signin;

        signInTimer = Asio.waitFromNowOnce(service, signInTimeout, new IHandleTimeout() {

            @Override
            public void handle_timeout(IOMessageCode error) {
                // A cancelled timer reports a non-OK code, so only a real expiry closes the
                // connection.
                if (error.isOK())
                    cancel("Sign-in timeout");
            }
        });
    }

    private String format(Object obj) {
        return prefix + obj;
    }

    private void debug(Object obj) {
        logger.debug(format(obj));
    }

    private void info(Object obj) {
        logger.info(format(obj));
    }

    private void warn(Object obj) {
        logger.warn(format(obj));
    }

    /**
     * Later calls return at once when the reader reports it is cancelled, which keeps a second
     * reason from closing the connection again. A READ_EOF reason is logged at debug, other
     * non-null reasons as warnings, and a null reason logs only the closing line.
     */
    private void cancel(Object reason) {
        if (reader.is_cancelled())
            return;
        if (reason == IOMessageCode.READ_EOF)
            debug(reason);
        else if (reason != null)
            warn(reason);
        info("Closing connection");
        reader.cancel();
        if (writer != null)
            writer.cancel();
        listener.closed();
    }

    /**
     * Shared by every connection and holds no state. It maps a record header to a request type and
     * returns null for any id it does not recognise.
     */
    private static final IRecordFactory factory = new AbstractRecordFactory() {

        @Override
        public IRecord fromBuffer(RecordInfo header, ByteBuffer buf) {
            int id = header.getId();

            // Sign-in records are recognised by the major part of the id alone, before the switch
            // looks at the rest.
            if (GallaToProtocol.getMajor(id) == 16777216) {
                return new SignIn(header, buf);
            } else {
                // The mask clears the low 20 bits of the id, so the switch compares only the upper
                // bits and the low bits never select the type.
                switch (id & ~0xfffff) {
                case 537919488: {
                    // The two encodings of this record are told apart only by record size. Size 46
                    // decodes as the V1 request; any other size logs and falls through to the case
                    // below.
                    if (header.getRecordSize() == 46) {
                        logger.info("Got GetSequenceNumberMix - old version");
                        return new GetSequenceNumberV1(header, buf);
                    } else {
                        logger.info("Got GetSequenceNumberMix - new version");
                    }
                }
                // the new version is decoded as a plain GetSequenceNumber
                case 545259520:
                    return new GetSequenceNumber(header, buf);

                case 540016640:
                    return new GetLatestData(header, buf);

                case 538968064:
                    // Decoded with a fixed extra argument of 4096, passed to the decoder as given.
                    return new GetSequenceData(header, buf,
                            4096);

                default:
                    break;
                }

            }

            return null;
        }
    };

    /**
     * Runs on whatever thread the provider callback uses. It encodes the reply there, then posts
     * the write to the IO service, so the writer is driven from the service rather than from the
     * provider's thread.
     */
    private void sendResultBack(PutBase<?> result, final int id) {

        debug("Got result " + id + ": " + result);

        final ByteBuffer buffer = RecordWriter.allocate_and_encode(result);

        service.addCustomCallback(new IHandleCustomCallback() {

            @Override
            public void handle_custom_callback() {
                // If the connection closed while the request was in flight, the encoded reply is
                // dropped. Past this check writer is non-null, because queries are only dispatched
                // in signin_ok, after gotSignIn has set it.
                if (reader.is_cancelled()) {
                    debug("Cancelled request " + id);
                    return;
                }

                writer.write(buffer, new IHandleWriteKeepAlive() {

                    @Override
                    public void handle_write_keep_alive(IOMessageCode error) {
                        if (error.isOK()) {
                            debug("Done request " + id);
                        } else {
                            // A failed write closes the whole connection, not just this request.
                            cancel("Write failed for request " + id + ": "
                                    + error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Lets each ProcessGet subclass hand its reply back; calling setData with null sends nothing.
     */
    interface IProcessGetCallback {
        void setData(PutBase<?> result);
    }

    /**
     * Handles one query. It is constructed in the read handler, where it takes the next request
     * id, then run on the executor, where getData asks the provider and the callback sends the
     * reply.
     */
    private abstract class ProcessGet<T> implements Runnable {
        final T request;
        private final int id;

        public ProcessGet(T request) {
            this.request = request;
            // Pre-increment, so the first request on a connection is number 1.
            this.id = ++requestCount;
            debug("Received request " + id + ": " + request);
        }

        @Override
        public void run() {
            debug("Begin request " + id);
            getData(new IProcessGetCallback() {

                @Override
                public void setData(PutBase<?> result) {
                    // A null result means no reply is written for this request.
                    if (result != null)
                        sendResultBack(result, id);
                }
            });
        }

        abstract void getData(IProcessGetCallback callback);
    }

    private class ProcessGetSequenceNumberV1 extends
            ProcessGet<GetSequenceNumberV1> {

        public ProcessGetSequenceNumberV1(GetSequenceNumberV1 request) {
            super(request);
        }

        @Override
        public void getData(final IProcessGetCallback callback) {
            // A null request logs an error and never calls the callback, so the client gets no
            // reply; the other handlers below use the same guard.
            if (request == null) {
                logger.error("Processing a null request");
                return;
            }
            // The V1 request asks for a single point: requestFirst searches from the given time
            // into the future and takes the first entry, otherwise it searches from 0 up to the
            // given time and takes the last. That entry's sequence number and time fill both ends
            // of the reply interval.
            if (request.requestFirst()) {
                provider.getSequenceInterval(
                        request.getDescriptor(),
                        request.getTime(),
                        TimeUtils.futureTime,
                        new IStoredDataProvider.ISequenceIntervalCallback() {

                            @Override
                            public void setSequenceInterval(
                                    SequenceNumberResult result) {
                                // For example, a matching interval of 7..12 gives 7 as both ends
                                // of the reply.
                                int seq = result.sequenceInterval.getFirst();
                                long time = result.timeInterval.getFirst();
                                callback.setData(new PutSequenceNumberV1(
                                        request.getRefNum(), SequenceNumberResult
                                                .make(result.code, seq, time, seq,
                                                        time)));
                            }
                        });
            } else {
                provider.getSequenceInterval(
                        request.getDescriptor(),
                        0,
                        request.getTime(),
                        new IStoredDataProvider.ISequenceIntervalCallback() {

                            @Override
                            public void setSequenceInterval(
                                    SequenceNumberResult result) {
                                // Here the last entry is used, so an interval of 7..12 gives 12 at
                                // both ends.
                                int seq = result.sequenceInterval.getLast();
                                long time = result.timeInterval.getLast();
                                callback.setData(new PutSequenceNumberV1(
                                        request.getRefNum(), SequenceNumberResult
                                                .make(result.code, seq, time, seq,
                                                        time)));
                            }
                        });
            }
        }

    }

    private class ProcessGetSequenceInterval extends
            ProcessGet<GetSequenceNumber> {

        ProcessGetSequenceInterval(GetSequenceNumber request) {
            super(request);
        }

        @Override
        void getData(final IProcessGetCallback callback) {
            if (request == null) {
                logger.error("Processing a null request");
                return;
            }
            // Passes the client's time range straight to the provider and wraps the result with
            // the request's reference number, so the client can match the reply to its request.
            provider.getSequenceInterval(
                    request.getDescriptor(),
                    request.getFromTime(),
                    request.getToTime(),
                    new IStoredDataProvider.ISequenceIntervalCallback() {

                        @Override
                        public void setSequenceInterval(
                                SequenceNumberResult result) {
                            callback.setData(new PutSequenceNumber(request
                                    .getRefNum(), result));
                        }
                    });
        }

    }

    private class ProcessGetSequenceData extends ProcessGet<GetSequenceData> {

        ProcessGetSequenceData(GetSequenceData request) {
            super(request);
        }

        @Override
        void getData(final IProcessGetCallback callback) {
            if (request == null) {
                logger.error("Processing a null request");
                return;
            }
            // The intervals, first sequence number and maximum count all come from the request
            // unchanged; the provider's result is wrapped with the request's reference number.
            provider.getSequenceData(
                    request.getDescriptor(),
                    request.getIntervals(),
                    request.getFirstSequenceNumber(),
                    request.getMaxCount(),
                    new IStoredDataProvider.ISequenceDataCallback() {

                        @Override
                        public void setSequenceData(SequenceDataResult result) {
                            callback.setData(new PutSequenceData(request
                                    .getRefNum(), result));
                        }
                    });
        }

    }

    private class ProcessGetLatestData extends ProcessGet<GetLatestData> {

        ProcessGetLatestData(GetLatestData request) {
            super(request);
        }

        @Override
        void getData(final IProcessGetCallback callback) {
            if (request == null) {
                logger.error("Processing a null request");
                return;
            }
            // Only the descriptor is taken from the request; the second argument is passed as
            // null.
            provider.getLatestData(request.getDescriptor(), null,
                    new IStoredDataProvider.ILatestDataCallback() {

                        @Override
                        public void setLatestData(LatestDataResult result) {
                            callback.setData(new PutLatestData(request
                                    .getRefNum(), result));
                        }
                    });
        }

    }

    /**
     * Called from the read handler while in reading_signin. It builds the writer with the client's
     * keep-alive interval and replies with this bridge's own SignIn; the state becomes signin_ok
     * only after that write completes.
     */
    private void gotSignIn(final SignIn signIn) {

        final String id = signIn.get_group() + "/" + signIn.get_identifier();

        writer = new WriterKeepAlive(reader.getSocket(), this, signIn
                .get_keep_alive().inMillis());

        state = State.writing_signin;

        // The reply names the bridge, uses the connection number as its identifier, and announces
        // reqLimit and the default keep-alive interval.
        writer.write(RecordWriter.allocate_and_encode(new SignIn(
                "StoredDataTcpBridge", String.valueOf(myNum),
                reqLimit, GallaToDefaultConfiguration.DEFAULT_KEEPALIVE)),
                new IHandleWriteKeepAlive() {

                    @Override
                    public void handle_write_keep_alive(IOMessageCode error) {
                        if (error.isOK()) {
                            // Sign-in is finished, so the timeout must no longer close the
                            // connection.
                            signInTimer.cancel();
                            signInTimer = null;
                            state = State.signin_ok;
                            info("Sign-in ok | " + id + ", protocol version "
                                    + signIn.custom());
                        } else {
                            cancel("Sending sign-in: " + error);
                        }
                    }
                });

    }

    /**
     * Runs for each decoded record. Before sign-in only a SignIn is accepted. After sign-in,
     * queries are dispatched to the executor by type, and unknown records are logged and ignored
     * without closing the connection.
     */
    @Override
    public void handle_read_record_keep_alive(IRecord record) {
        if (record == null) {
            warn("Got null record");
            return;
        }
        if (state == State.signin_ok) {

            if (record instanceof GetSequenceNumberV1) {
                executor.execute(new ProcessGetSequenceNumberV1(
                        (GetSequenceNumberV1) record));
            } else if (record instanceof GetSequenceNumber) {
                executor.execute(new ProcessGetSequenceInterval(
                        (GetSequenceNumber) record));
            } else if (record instanceof GetSequenceData) {
                executor.execute(new ProcessGetSequenceData(
                        (GetSequenceData) record));
            } else if (record instanceof GetLatestData) {
                executor.execute(new ProcessGetLatestData(
                        (GetLatestData) record));
            } else {
                warn("Received unknown record: " + record);
            }
        } else if (state == State.reading_signin) {
            // Any first record other than a SignIn closes the connection.
            if (record instanceof SignIn)
                gotSignIn((SignIn) record);
            else
                cancel("Expecting sign-in");
        } else {
            // Reached in writing_signin, when a record arrives before our sign-in reply has been
            // written.
            cancel("Received record in wrong state");
        }
    }

    /**
     * A read timeout is logged as the text "Timeout". Other keep-alive errors pass their code
     * through, so cancel logs READ_EOF at debug.
     */
    @Override
    public void handle_keep_alive_error(IOMessageCode error, KeepAliveError type) {
        cancel(type == KeepAliveError.ReadTimeout ? "Timeout" : error);
    }

    /**
     * Called from cancel when the connection closes; the bridge uses it to lower its
     * open-connection count.
     */
    public static interface CloseListener {
        public void closed();
    }
}
