/*
 * Listens on a TCP port and creates an IncomingConnection for each accepted socket, giving every
 * one the same provider, executor and request limit. After each connection, accepting is re-armed
 * only while the open count is below connectionLimit, and connectionClosed re-arms it when a slot
 * frees. An accept error drops the acceptor and retries on a timer after a delay. stopAccepts sets
 * a flag that keeps start_accept from listening again.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.Acceptor;
import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleAccept;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.GallaToDefaultConfiguration;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.statistics.ClientType;
import com.gallato.dataflow.lib.api.statistics.IStatisticsService;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.programparameters.GallaToDefaults;

import java.util.concurrent.Executor;

public class StoredDataTcpBridge implements IHandleAccept, IHandleTimeout {

    final protected static Logger logger = Logger.getLogger(StoredDataTcpBridge.class);

    final private IOService service;
    final private int port;
    final private int connectionLimit;
    final private int requestLimit;

    private Acceptor acceptor = null;
    private Timer retryTimer = null;

    private boolean cancelAccepts = false;
    /**
     * Only ever increases and numbers each connection; connections is the count currently open.
     */
    private int totalConnections = 0;
    private int connections = 0;

    final private IStoredDataProvider provider;

    private final Executor executor;

    private final IStatisticsService statistics;

    public StoredDataTcpBridge(IOService service, int port, int connectionLimit,
            int requestLimit, IStoredDataProvider provider, Executor executor) {
        this.service = service;
        this.port = port;
        this.connectionLimit = connectionLimit;
        this.requestLimit = requestLimit;
        this.provider = provider;
        this.executor = executor;
        this.statistics = DataflowLocator.getStatisticsService();
    }

    private IncomingConnection.CloseListener connectionListener = new IncomingConnection.CloseListener() {

        @Override
        public void closed() {
            connectionClosed();
        }
    };

    /**
     * Does nothing once stopAccepts has run. The acceptor is created on first use and then reused;
     * it is set to null after an accept error, so the retry builds a new one.
     */
    public void start_accept() {

        if (cancelAccepts)
            return;

        logger.info("Listening on port " + port);

        if (acceptor == null) {
            acceptor = new Acceptor(service, port, GallaToDefaults.StoredDataAsioPriority);
        }
        acceptor.accept(this);
    }

    @Override
    public void handle_accept(TCPSocket socket, IOMessageCode error) {
        if (error.isOK()) {

            totalConnections++;

            connections++;
            logger.info("[" + totalConnections + "] New connection (" + connections + " connected)");

            // The connection is not stored here; it reports back only through connectionListener.
            new IncomingConnection(socket, totalConnections, requestLimit,
                    provider, executor, connectionListener);

            // stop accepting while the connection limit is reached
            if (connections < connectionLimit) {
                start_accept();
            }

            statistics.addClient(ClientType.TCP_Stored);
        } else if (acceptor != null) {
            // Reached only while an acceptor exists, so the error from an accept that stopAccepts
            // cancelled is ignored.
            logger.warn("Accept error | " + error);

            acceptor.cancel();
            acceptor = null;
            if (!cancelAccepts)
                retryTimer = Asio.waitFromNowOnce(service,
                        GallaToDefaultConfiguration.DEFAULT_LISTENER_RETRY, this);
        }

    }

    @Override
    public void handle_timeout(IOMessageCode error) {
        retryTimer = null;
        // A cancelled retry timer reports a non-OK code, so only a real expiry listens again.
        if (error.isOK())
            start_accept();
    }

    private void connectionClosed() {
        // Equality means the limit paused accepting, so accepting restarts before the count drops.
        // With connectionLimit 2, the second connection leaves connections at 2 without re-arming;
        // when one closes, 2 == 2 re-arms accept, then the count falls to 1.
        if (connections == connectionLimit) {
            start_accept();
        }
        connections--;
        statistics.removeClient(ClientType.TCP_Stored);
    }

    /**
     * Posts the work to the IO service, so the acceptor, timer and flag change inside a service
     * callback like the other handlers. It returns before that callback has run.
     */
    public void stopAccepts() {
        service.addCustomCallback(new IHandleCustomCallback() {

            @Override
            public void handle_custom_callback() {
                logger.info("Cancelling accepts");
                if (acceptor != null) {
                    acceptor.cancel();
                    acceptor = null;
                }
                if (retryTimer != null) {
                    retryTimer.cancel();
                    retryTimer = null;
                }
                cancelAccepts = true;
            }
        });
    }
}
