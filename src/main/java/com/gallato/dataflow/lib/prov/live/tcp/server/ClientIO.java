/*
 * Serves one signed-in TCP client. It decodes incoming records, turns subscribe and unsubscribe
 * requests into entries in the parent's subscription table, and answers time queries. It also
 * counts its own unfinished writes so the parent can drop slow readers. A one-shot timer runs
 * while the client has no subscriptions; when it fires, a Shutdown record is queued and the
 * connection is cancelled when a write next completes. cancel stops the reader, writer and timer
 * and removes the client from the parent. Later calls return at once because the reader is already
 * cancelled.
 */
package com.gallato.dataflow.lib.prov.live.tcp.server;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.asio.lib.api.protocol.UTCTime;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError;
import com.gallato.asio.lib.api.protocol.session.IHandleReadRecordKeepAlive;
import com.gallato.asio.lib.api.protocol.session.IHandleWriteKeepAlive;
import com.gallato.asio.lib.api.protocol.session.RecordReaderKeepAlive;
import com.gallato.asio.lib.api.protocol.session.WriterKeepAlive;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordFactory;
import com.gallato.asio.lib.api.record.RecordWriter;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.prov.live.server.Subscriptions;
import com.gallato.dataflow.lib.prov.live.tcp.HandleAlias;
import com.gallato.dataflow.lib.prov.live.tcp.LiveDataRequest;
import com.gallato.dataflow.lib.prov.live.tcp.LiveDataRequestResponse;
import com.gallato.dataflow.lib.spi.authentication.IClientPermissions;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.ByteBuffer;

public class ClientIO implements IHandleReadRecordKeepAlive, IHandleKeepAliveError, IHandleWriteKeepAlive, IHandleTimeout {

    private static final Logger logger = Logger.getLogger(ClientIO.class);
    /**
     * One decoder factory is shared by every client connection.
     */
    private static final IRecordFactory factory = new RecordFactoryServer();
    private final int serial_number;
    private final LiveDataServerTCP parent;
    private final RecordReaderKeepAlive reader;
    private final WriterKeepAlive writer;
    private final IClientPermissions permissions;
    private Timer timer;
    /**
     * Active subscriptions of this client; the no-subscriptions timer exists only while this is
     * zero.
     */
    private int subscription_count;
    /**
     * When non-null, the next successful write completion cancels the connection with this text as
     * the log message.
     */
    private String shutdown_after_write;
    /**
     * Writes handed to the writer whose completion has not yet arrived; the parent disconnects the
     * client once this reaches clientWriteQueueLimit.
     */
    private int writeQueueSize;

    public ClientIO(Duration client_keep_alive, Duration my_timeout, int serial_number, IClientPermissions permissions, LiveDataServerTCP parent, TCPSocket socket) {
        this.subscription_count = 0;
        this.shutdown_after_write = null;
        this.writeQueueSize = 0;

        this.serial_number = serial_number;
        this.permissions = permissions;
        this.parent = parent;

        // The reader fails with a read timeout after my_timeout, which the parent passes as its
        // server timeout. The writer is given the keep-alive the client asked for at sign-in.
        reader = new RecordReaderKeepAlive(socket, factory, this, this, my_timeout.inMillis());
        writer = new WriterKeepAlive(reader.getSocket(), this, client_keep_alive.inMillis());
        // A new client starts with zero subscriptions, so the idle countdown starts at once.
        timer = Asio.waitFromNowOnce(socket.getIOService(), parent.noSubscriptionsTimeout, this);
    }

    private void logInfo(Object mes) {
        logger.debug("(" + serial_number + ") " + mes);
    }

    void cancel(Object mes) {
        // The reader's cancelled flag acts as a once-only guard, since write completions, timeouts
        // and the parent can each call cancel again after teardown.
        if (reader.is_cancelled()) {
            return;
        }

        if (mes != null) {
            logInfo(mes);
        }
        reader.cancel();
        writer.cancel();
        if (timer != null) {
            timer.cancel();
        }
        // The parent drops all of this client's subscriptions, removes it from its set and frees
        // its connection slot.
        parent.removeClient(this);
        logInfo("Disconnected");
    }

    private void processLiveDataRequest(LiveDataRequest record) {
        logInfo("Received request: " + record);

        TypeDescriptor descriptor = record.getDescriptor();
        int handle = 0;
        String error_msg = null;
        String reject_reason = null;

        try {
            if (record.subscribe()) {
                // maySubscribeTo returns null to allow, or a reason to deny; a denial skips
                // registration, so handle stays 0.
                reject_reason = permissions.maySubscribeTo(descriptor, serial_number);
                if (reject_reason == null) {
                    handle = parent.subscribe(descriptor, this);
                }
            } else {
                parent.unsubscribe(descriptor, this);
            }
        } catch (Subscriptions.AlreadySet ex) {
            error_msg = "Already subscribes";
        } catch (Subscriptions.NotSet ex) {
            error_msg = "Subscription non-existent";
        }

        // Denial takes precedence over an error, and only a request with neither is answered OK
        // and changes the count.
        if (reject_reason != null) {
            logInfo("Access denied");
            sendRecord(LiveDataRequestResponse.createDenied(record, reject_reason));
        } else if (error_msg != null) {
            logInfo("(Un)subscription error, " + error_msg);
            sendRecord(LiveDataRequestResponse.createError(record, error_msg));
        } else {
            logInfo("Request ok");
            sendRecord(LiveDataRequestResponse.createOK(record));
            if (record.subscribe()) {
                // The alias is sent after the OK so the client can map the numeric handle in later
                // data records back to the descriptor.
                sendRecord(new HandleAlias(handle, descriptor));
                if (subscription_count == 0) {
                    timer.cancel();
                    // Set to null so cancel() does not touch a stopped timer.
                    timer = null;
                }
                subscription_count++;
            } else {
                subscription_count--;
                // For example, unsubscribing the last of one subscription takes the count from 1
                // to 0 and restarts the idle countdown.
                if (subscription_count == 0) {
                    timer = Asio.waitFromNowOnce(reader.getSocket().getIOService(), parent.noSubscriptionsTimeout, this);
                }
            }
        }
    }

    public void handle_read_record_keep_alive(IRecord record) {
        // The reader passes null when the factory did not recognise the record type.
        if (record == null) {
            logInfo("Ignoring unknown record");
        } else if (record instanceof LiveDataRequest) {
            processLiveDataRequest((LiveDataRequest) record);
        } else if (record instanceof UTCTime) {
            sendRecord(new UTCTime(TimeUtils.getUTCTime()));
        } else {
            logInfo("Ignoring unknown record " + record.getHeader() + ", " + record);
        }
    }

    public void handle_keep_alive_error(IOMessageCode error, IHandleKeepAliveError.KeepAliveError type) {
        // A read timeout is logged as "Connection timeout"; any other failure logs the I/O code
        // itself.
        cancel((type == IHandleKeepAliveError.KeepAliveError.ReadTimeout ? "Connection timeout" : error));
    }

    public void handle_write_keep_alive(IOMessageCode error) {
        // Each completion matches one send(), so both counters are lowered before the result is
        // checked.
        parent.queued_writes--;
        writeQueueSize--;
        if (!error.isOK()) {
            cancel(error);
        } else if (shutdown_after_write != null) {
            cancel(shutdown_after_write);
        }
    }

    public void handle_timeout(IOMessageCode error) {
        // A non-OK code, such as from a cancelled timer, leaves the client connected.
        if (error.isOK()) {
            shutdown_after_write = "No subscriptions, shutting down";
            sendRecord(new Shutdown(1, "No subscriptions"));
        }
    }

    int serial_number() {
        return serial_number;
    }

    void send(ByteBuffer buffer) {
        // Counters rise before the write is queued so that its completion handler balances them.
        parent.queued_writes++;
        writeQueueSize++;
        writer.write(buffer, this);
    }

    int getWriteQueueSize() {
        return writeQueueSize;
    }

    private void sendRecord(IRecord record) {
        send(RecordWriter.allocate_and_encode(record));
    }

    /**
     * Identity is the serial number, which keeps the parent's HashSet and the subscription table
     * keyed per connection.
     */
    public int hashCode() {
        return serial_number;
    }

    public boolean equals(Object obj) {
        return (obj instanceof ClientIO) && (serial_number == ((ClientIO) obj).serial_number);
    }
}
