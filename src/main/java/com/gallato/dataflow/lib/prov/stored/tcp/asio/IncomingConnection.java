/*
 * Serves one accepted TCP connection for the stored-data bridge: a keep-alive record reader
 * decodes incoming records with the static factory and hands them to
 * handle_read_record_keep_alive. The peer must send a SignIn within five seconds; the connection
 * answers with its own SignIn, and only once that write completes are requests accepted. Each
 * request becomes a ProcessGet task run on the executor, which queries the provider and posts the
 * encoded reply back onto the IO service thread for writing. Every failure path funnels into
 * cancel, which shuts down reader and writer and tells the CloseListener once.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.asio;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError;
import com.gallato.asio.lib.api.protocol.session.IHandleReadRecordKeepAlive;
import com.gallato.asio.lib.api.protocol.session.IHandleWriteKeepAlive;
import com.gallato.asio.lib.api.protocol.session.RecordReaderKeepAlive;
import com.gallato.asio.lib.api.protocol.session.WriterKeepAlive;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.GallaToDefaultConfiguration;
import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.protocol.AbstractRecordFactory;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.data.lib.api.protocol.SignIn;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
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
    public interface CloseListener {
        void closed();
    }

    /**
     * Moves reading_signin to writing_signin when the peer's SignIn arrives, then to signin_ok
     * when our reply has been written; any record that arrives while in writing_signin closes the
     * connection.
     */
    private enum State {
        reading_signin, writing_signin, signin_ok
    };

    private static final Logger logger = StoredDataTcpBridgeASIO.logger;
    /**
     * The timer is cancelled only after our SignIn reply is written successfully, so a slow reply
     * write also counts against these five seconds.
     */
    private static final Duration signInTimeout = new Duration(5, Duration.Unit.SECONDS);

    private final IStoredDataProvider provider;

    private final Executor executor;
    private final CloseListener listener;
    private final IOService service;
    private final RecordReaderKeepAlive reader;
    /**
     * Stays null until sign-in, because its keep-alive interval comes from the peer's SignIn;
     * cancel therefore checks it for null.
     */
    private WriterKeepAlive writer = null;

    private final String prefix;
    private final int myNum;
    private final long reqLimit;
    /**
     * Incremented in the ProcessGet constructor, which runs on the IO thread before the task is
     * queued, so request ids start at 1 and follow arrival order.
     */
    private int requestCount = 0;
    private State state;

    private Timer signInTimer = null;

    /**
     * Static and shared by every connection; it returns null for any record id it does not
     * recognise.
     */
    private static final IRecordFactory factory = new AbstractRecordFactory() {
        @Override
        public IRecord fromBuffer(RecordInfo header, ByteBuffer data) {
            int id = header.getId();
            // 0x01000000: sign-in record
            if (GallaToProtocol.getMajor(id) == GallaToProtocol.Major.SignIn)
                return new SignIn(header, data);

            // Clearing the low 20 bits keeps only the type part of the id, so for example
            // 0x20200005 & ~0xfffff gives 0x20200000 and selects a sequence data request.
            switch (id & ~0xfffff) {
            case 538968064: // 0x20200000: sequence data request
                return new GetSequenceData(header, data, 4096);

            case 537919488: // 0x20100000: sequence number request, old or new layout
                // A record size of exactly 46 selects the V1 layout; any other size uses the new
                // layout.
                if (header.getRecordSize() == 46) {
                    logger.info("Got GetSequenceNumberMix - old version");
                    return new GetSequenceNumberV1(header, data);
                }

                logger.info("Got GetSequenceNumberMix - new version");
                // falls through to the new layout
            case 545259520: // 0x20800000: sequence number request
                return new GetSequenceNumber(header, data);

            case 540016640: // 0x20300000: latest data request
                return new GetLatestData(header, data);
            }

            return null;
        }
    };

    public IncomingConnection(TCPSocket socket, int myNum, long reqLimit, IStoredDataProvider provider, Executor executor,
            CloseListener listener) {
        this.myNum = myNum;
        this.prefix = "[" + myNum + "] ";
        this.reqLimit = reqLimit;
        this.provider = provider;
        this.executor = executor;
        this.listener = listener;

        this.service = socket.getIOService();
        // This object is both the record handler and the keep-alive error handler, so reads and
        // read timeouts all arrive through the two interface methods below.
        this.reader = new RecordReaderKeepAlive(socket, factory, this, this,
                GallaToDefaultConfiguration.DEFAULT_TIME_OUT.inMillis());
        this.state = State.reading_signin;
        // A cancelled timer reports a non-OK code, so only a real expiry closes the connection;
        // cancel is guarded anyway if the connection is already closed.
        this.signInTimer = Asio.waitFromNowOnce(this.service, signInTimeout, new IHandleTimeout() {
            public void handle_timeout(IOMessageCode error) {
                if (error.isOK()) {
                    cancel("Sign-in timeout");
                }
            }
        });
    }

    private String format(Object obj) {
        return this.prefix + obj;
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
     * Idempotent through reader.is_cancelled, so listener.closed runs once per connection. The
     * reason is compared to READ_EOF by identity, so a normal end of stream from the keep-alive
     * handler logs at debug, other reasons at warn, and a null reason logs nothing.
     */
    private void cancel(Object reason) {
        if (!this.reader.is_cancelled()) {
            if (reason == IOMessageCode.READ_EOF)
                debug(reason);
            else if (reason != null)
                warn(reason);

            info("Closing connection");
            this.reader.cancel();
            if (null != this.writer)
                this.writer.cancel();
            this.listener.closed();
        }
    }

    /**
     * The result is encoded on the calling thread, but the write is posted to the IO service so
     * the writer is used only on that thread. If the connection closed in the meantime the reply
     * is dropped, and a failed write closes the connection.
     */
    private void sendResultBack(final PutBase<?> result, final int id) {
        debug("Got result " + id + ": " + result);
        final ByteBuffer buffer = RecordWriter.allocate_and_encode(result);
        this.service.addCustomCallback(new IHandleCustomCallback() {
            public void handle_custom_callback() {
                if (reader.is_cancelled()) {
                    debug("Cancelled request " + id);
                } else {
                    writer.write(buffer, new IHandleWriteKeepAlive() {
                        public void handle_write_keep_alive(IOMessageCode error) {
                            if (error.isOK()) {
                                debug("Done request " + id);
                            } else {
                                cancel("Write failed for request " + id + ": " + error);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Built on the IO thread, which assigns the request id, then run on the executor; a null
     * result from getData produces no reply at all.
     */
    private abstract class ProcessGet<T> implements Runnable {
        final T request;
        private final int id;

        public ProcessGet(final T request) {
            this.request = request;
            this.id = ++requestCount;
            debug("Received request " + this.id + ": " + request);
        }

        final public void run() {
            debug("Begin request " + this.id);
            getData(new IProcessGetCallback() {
                public void setData(final PutBase<?> data) {
                    if (data != null) {
                        sendResultBack(data, id);
                    }
                }
            });
        }

        abstract void getData(IProcessGetCallback callback);
    }

    /**
     * Answers old-layout requests with a single sequence number: for requestFirst it searches from
     * the request time to the far future and takes the first entry, otherwise from 0 to the
     * request time and takes the last one.
     */
    private class ProcessGetSequenceNumberV1 extends ProcessGet<GetSequenceNumberV1> {
        public ProcessGetSequenceNumberV1(GetSequenceNumberV1 request) {
            super(request);
        }

        @Override
        public void getData(IProcessGetCallback callback) {

            // Returns without calling the callback, so the peer gets no reply for this request.
            if (this.request == null) {
                logger.error("Processing a null request");
                return;
            }

            if (this.request.requestFirst()) {
                provider.getSequenceInterval(this.request.getDescriptor(), this.request.getTime(), TimeUtils.futureTime, result -> {
                    int seq = result.sequenceInterval.getFirst();
                    // The V1 reply carries the first sequence number and its time.
                    long time = result.timeInterval.getFirst();
                    // The same sequence number and time fill both the start and end slots of the
                    // result.
                    callback.setData(new PutSequenceNumberV1(this.request.getRefNum(),
                            SequenceNumberResult.make(result.code, seq, time, seq, time)));
                });

            } else {
                provider.getSequenceInterval(this.request.getDescriptor(), 0, this.request.getTime(), result -> {
                    int seq = result.sequenceInterval.getLast();
                    long time = result.timeInterval.getLast();
                    callback.setData(new PutSequenceNumberV1(this.request.getRefNum(), SequenceNumberResult.make(result.code, seq, time, seq, time)));
                });

            }
        }
    }

    private class ProcessGetSequenceInterval extends ProcessGet<GetSequenceNumber> {
        ProcessGetSequenceInterval(GetSequenceNumber request) {
            super(request);
        }

        /**
         * The provider's interval result is passed unchanged into the reply, tagged with the
         * request's reference number.
         */
        void getData(IProcessGetCallback callback) {

            if (this.request == null) {
                logger.error("Processing a null request");
                return;
            }

            provider.getSequenceInterval(this.request.getDescriptor(), this.request.getFromTime(), this.request.getToTime(),
                    result -> callback.setData(new PutSequenceNumber(this.request.getRefNum(), result)));

        }
    }

    private class ProcessGetSequenceData extends ProcessGet<GetSequenceData> {
        ProcessGetSequenceData(GetSequenceData request) {
            super(request);
        }

        /**
         * Forwards the requested intervals, starting sequence number and maximum count to the
         * provider.
         */
        void getData(IProcessGetCallback callback) {

            if (this.request == null) {
                logger.error("Processing a null request");
                return;
            }

            provider.getSequenceData(this.request.getDescriptor(), this.request.getIntervals(), this.request.getFirstSequenceNumber(),
                    this.request.getMaxCount(), result -> callback.setData(new PutSequenceData(this.request.getRefNum(), result)));
        }
    }

    private class ProcessGetLatestData extends ProcessGet<GetLatestData> {
        ProcessGetLatestData(GetLatestData request) {
            super(request);
        }

        void getData(IProcessGetCallback callback) {

            if (this.request == null) {
                logger.error("Processing a null request");
                return;
            }
            provider.getLatestData(this.request.getDescriptor(), null, result -> callback.setData(new PutLatestData(this.request.getRefNum(), result)));
        }
    }

    /**
     * Receives each provider result; ProcessGet drops null values instead of sending them.
     */
    interface IProcessGetCallback {
        void setData(PutBase<?> data);
    }

    /**
     * The writer can only be created here because it needs the keep-alive interval the peer sent.
     * Our reply carries the connection number as identifier, the request limit and the default
     * keep-alive; success cancels the sign-in timer and enables requests, failure closes the
     * connection.
     */
    private void gotSignIn(final SignIn signIn) {
        final String id = signIn.get_group() + "/" + signIn.get_identifier();

        this.writer = new WriterKeepAlive(this.reader.getSocket(), this, signIn.get_keep_alive().inMillis());
        this.state = State.writing_signin;
        this.writer.write(
                RecordWriter.allocate_and_encode(
                        new SignIn("StoredDataTcpBridge", String.valueOf(myNum), reqLimit, GallaToDefaultConfiguration.DEFAULT_KEEPALIVE)),
                new IHandleWriteKeepAlive() {
                    public void handle_write_keep_alive(IOMessageCode error) {
                        if (error.isOK()) {
                            signInTimer.cancel();
                            signInTimer = null;
                            state = State.signin_ok;
                            info("Sign-in ok | " + id + ", protocol version " + signIn.custom());
                        } else {
                            cancel("Sending sign-in: " + error);
                        }
                    }
                });
    }

    /**
     * Before sign-in anything but SignIn closes the connection; after sign-in unknown records are
     * only logged and the connection stays open. GetSequenceNumberV1 is tested before
     * GetSequenceNumber, so a record matching both types goes to the V1 handler.
     */
    public void handle_read_record_keep_alive(IRecord record) {
        if (record == null)
            warn("Got null record");
        else if (this.state == State.signin_ok) {
            if (record instanceof GetSequenceNumberV1) {
                this.executor.execute(new ProcessGetSequenceNumberV1((GetSequenceNumberV1) record));
            } else if (record instanceof GetSequenceNumber) {
                this.executor.execute(new ProcessGetSequenceInterval((GetSequenceNumber) record));
            } else if (record instanceof GetSequenceData) {
                this.executor.execute(new ProcessGetSequenceData((GetSequenceData) record));
            } else if (record instanceof GetLatestData) {
                this.executor.execute(new ProcessGetLatestData((GetLatestData) record));
            } else
                warn("Received unknown record: " + record);
        } else if (this.state == State.reading_signin) {
            if (record instanceof SignIn)
                gotSignIn((SignIn) record);
            else
                cancel("Expecting sign-in");
        } else
            cancel("Received record in wrong state");
    }

    /**
     * A read timeout is reported as "Timeout"; other errors pass the code itself so that end of
     * stream is logged at debug in cancel.
     */
    public void handle_keep_alive_error(IOMessageCode error, KeepAliveError type) {
        cancel(type == KeepAliveError.ReadTimeout ? "Timeout" : error);
    }
}
