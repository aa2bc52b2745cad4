/*
 * Listens on a TCP port and turns each accepted socket into an IncomingConnection that serves
 * stored data from the provider through the shared executor. Each accept is armed once and
 * re-armed only while fewer than connectionLimit connections are open; a closing connection
 * re-arms it when the limit had been reached. Accept errors drop the acceptor and schedule a retry
 * timer, and stopAccepts cancels both on the IO thread and blocks any later listening.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.asio;

import com.gallato.asio.lib.api.Acceptor;
import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleAccept;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.data.lib.api.GallaToDefaultConfiguration;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.statistics.ClientType;
import com.gallato.dataflow.lib.api.statistics.IStatisticsService;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.programparameters.GallaToDefaults;

import java.util.concurrent.Executor;

public class StoredDataTcpBridgeASIO implements IHandleAccept, IHandleTimeout {
    protected static final Logger logger = Logger.getLogger(StoredDataTcpBridgeASIO.class);

    private final IOService service;
    private final int port;
    private final int connectionLimit;
    private final int requestLimit;
    private final IStoredDataProvider provider;
    private final Executor executor;

    /**
     * Created lazily in start_accept and set back to null after an accept error or stop, so the
     * next start_accept builds a fresh one.
     */
    private Acceptor acceptor = null;
    private Timer retryTimer = null;
    /**
     * Once set, start_accept does nothing, and no code clears it again.
     */
    private boolean cancelAccepts = false;

    /**
     * Never decremented; it numbers connections for log prefixes and the sign-in identifier, while
     * connections counts those currently open.
     */
    private int totalConnections = 0;
    private int connections = 0;
    
    private final IStatisticsService statistics = DataflowLocator.getStatisticsService();

    public StoredDataTcpBridgeASIO(IOService service, int port, int connectionLimit, int requestLimit, IStoredDataProvider provider,
            Executor executor) {
        this.service = service;
        this.port = port;
        this.connectionLimit = connectionLimit;
        this.requestLimit = requestLimit;
        this.provider = provider;
        this.executor = executor;
    }

    private final IncomingConnection.CloseListener connectionListener = () -> connectionClosed();

    /**
     * Each call arms exactly one pending accept; handle_accept decides whether to arm the next
     * one.
     */
    public void start_accept() {
        if (!this.cancelAccepts) {
            logger.info("Listening on port " + this.port);
            if (this.acceptor == null)
                this.acceptor = new Acceptor(this.service, this.port, GallaToDefaults.StoredDataAsioPriority);
            this.acceptor.accept(this);
        }
    }

    public void handle_accept(TCPSocket newSocket, IOMessageCode error) {
        if (error.isOK()) {
            this.totalConnections++;
            this.connections++;
            logger.info("[" + this.totalConnections + "] New connection (" + this.connections + " connected)");
            new IncomingConnection(newSocket, this.totalConnections, this.requestLimit, this.provider, this.executor, this.connectionListener);

            // With a limit of 2, the first connection leaves connections at 1 and re-arms, while
            // the second brings it to 2 and stops accepting until one closes.
            if (this.connections < this.connectionLimit)
                this.start_accept();
            
            this.statistics.addClient(ClientType.TCP_Stored);
        }

        else if (this.acceptor != null) {
            logger.warn("Accept error | " + error);
            this.acceptor.cancel();
            this.acceptor = null;
            if (!this.cancelAccepts)
                this.retryTimer = Asio.waitFromNowOnce(this.service, GallaToDefaultConfiguration.DEFAULT_LISTENER_RETRY, this);
        }
    }

    /**
     * A cancelled timer delivers a non-OK code, so stopAccepts cancelling it does not restart
     * listening.
     */
    public void handle_timeout(IOMessageCode error) {
        this.retryTimer = null;
        if (error.isOK())
            this.start_accept();
    }

    /**
     * The equality test must run before the decrement: with a limit of 2 and 2 open, closing one
     * re-arms the accept and then drops the count to 1.
     */
    private void connectionClosed() {
        // If connections were maxed out, start listening for connections again
        if (this.connections == this.connectionLimit)
            this.start_accept();
        this.connections--;
        
        this.statistics.removeClient(ClientType.TCP_Stored);
    }

    /**
     * Posted to the IO service so the acceptor, timer and flag change on the same thread as the
     * accept and timeout handlers; connections already open are left running.
     */
    public void stopAccepts() {
        this.service.addCustomCallback(() -> {

                logger.info("Cancelling accepts");
                if (StoredDataTcpBridgeASIO.this.acceptor != null) {
                    StoredDataTcpBridgeASIO.this.acceptor.cancel();
                    StoredDataTcpBridgeASIO.this.acceptor = null;
                }
                if (StoredDataTcpBridgeASIO.this.retryTimer != null) {
                    StoredDataTcpBridgeASIO.this.retryTimer.cancel();
                    StoredDataTcpBridgeASIO.this.retryTimer = null;
                }
                StoredDataTcpBridgeASIO.this.cancelAccepts = true;
        });
    }
}
