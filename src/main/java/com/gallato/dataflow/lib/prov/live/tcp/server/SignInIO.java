/*
 * Handles the opening exchange on a new connection before it becomes a ClientIO. One SignIn record
 * is read. If the client's keep-alive is below the server minimum, or its permissions refuse the
 * connection, a Shutdown record is written back; otherwise the server's own SignIn is written
 * back. When that write completes, an accepted client's socket is handed to parent.addClient. A
 * rejection, a read or write error, or the sign-in timer firing first cancels the socket and
 * reports parent.signinFailed instead.
 */
package com.gallato.dataflow.lib.prov.live.tcp.server;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IHandleWrite;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.asio.lib.api.protocol.SignIn;
import com.gallato.asio.lib.api.record.IHandleReadRecord;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.RecordReader;
import com.gallato.asio.lib.api.record.RecordWriter;
import com.gallato.dataflow.lib.spi.authentication.IClientPermissions;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.autolog.Logger;

public class SignInIO implements IHandleReadRecord, IHandleWrite {

    private static final Logger logger = Logger.getLogger(SignInIO.class);
    private final LiveDataServerTCP parent;
    private final TCPSocket socket;
    private final int serial_number;
    private final Timer timer;
    private IClientPermissions permissions;
    private Duration client_keep_alive;
    /**
     * Non-null means the reply is a Shutdown and the connection closes after it is written; the
     * text is also the reason given to signinFailed.
     */
    private String shutdown_after_write;
    private final IHandleTimeout handleTimeout = new IHandleTimeout() {

        public void handle_timeout(IOMessageCode error) {
            if (error.isOK()) {
                cancel("Timeout");
            }
        }
    };

    public SignInIO(LiveDataServerTCP parent, TCPSocket socket, int serial_number) {
        this.shutdown_after_write = null;

        this.parent = parent;
        this.socket = socket;
        this.serial_number = serial_number;
        // The timer bounds both the read and the reply write; only a successful hand-over or
        // cancel stops it.
        timer = Asio.waitFromNowOnce(socket.getIOService(), parent.signinTimeout, handleTimeout);
    }

    public void start() {
        // A single record is read, decoded with the sign-in factory.
        RecordReader reader = new RecordReader(socket, SignIn.signInFactory);
        reader.read_record(this);
    }

    private void cancel(String reason) {
        // The socket's cancelled flag ensures signinFailed is reported once, even if the timeout
        // and an I/O error both arrive.
        if (socket.cancelled()) {
            return;
        }

        socket.cancel();
        timer.cancel();
        parent.signinFailed(serial_number, reason);
    }

    private void logDebug(Object mes) {
        logger.debug("(" + serial_number + ") " + mes);
    }

    public void handle_read_record(IRecord record, IOMessageCode error) {
        if (error.isOK()) {
            if ((record != null) && (record instanceof SignIn)) {
                SignIn signin = (SignIn) record;
                logDebug("Received sign-in | " + signin);

                client_keep_alive = signin.get_keep_alive();

                IRecord send_back;
                // For example, a client asking for 1 s against the 2 s minimum is answered with
                // Shutdown severity 100.
                if (client_keep_alive.compareTo(parent.minimumClientKeepAlive) < 0) {
                    shutdown_after_write = "Keep-alive too low (" + client_keep_alive + " < " + parent.minimumClientKeepAlive + ")";
                    send_back = new Shutdown(100, shutdown_after_write);
                } else {
                    permissions = parent.getPermissions(signin);
                    // null allows the connection; otherwise it holds a message and an optional
                    // severity.
                    Pair<String, Short> reject = permissions.mayConnect();

                    if (reject != null) {
                        String mes = reject.first();
                        // A missing severity is sent as 0.
                        short severity = ((reject.second() != null) ? reject.second().shortValue() : (short) 0);
                        shutdown_after_write = "Access denied";
                        if (mes != null) {
                            shutdown_after_write += " | " + mes;
                        }
                        send_back = new Shutdown(severity, mes);
                    } else {
                        // The accepting reply carries the server identifier, the serial number
                        // assigned to this connection and the server's keep-alive.
                        send_back = new SignIn(null, parent.getServerIdentifier(), serial_number, parent.serverKeepAlive);
                    }
                }
                socket.write(RecordWriter.allocate_and_encode(send_back), this);
            } else {
                cancel("Expecting sign-in record");
            }
        } else {
            cancel(error.toString());
        }
    }

    public void handle_write(IOMessageCode error) {
        if (error.isOK()) {
            if (shutdown_after_write == null) {
                // The timer is stopped before hand-over so that it cannot cancel a socket now
                // owned by ClientIO.
                timer.cancel();
                parent.addClient(socket, permissions, client_keep_alive, serial_number);
            } else {
                cancel(shutdown_after_write);
            }
        } else {
            cancel(error.toString());
        }
    }
}
