/*
 * Monitors a socket connection by exchanging timed ping and reply records. A single-thread
 * scheduler runs checkPingMessage every five seconds. It sends a fresh ping only after
 * receiveUTCTime has recorded a reply whose time equals the last ping's send time; otherwise it
 * counts a missed check. After three missed checks in a row it calls stop, which shuts down the
 * scheduler and closes both streams and the socket.
 */
package com.gallato.message.system.lib.impl.common;

import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.protocol.PingReply;
import com.gallato.data.lib.api.protocol.PingRequest;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Hearbeat {

    private static final Logger LOGGER = Logger.getLogger(Hearbeat.class);
    private static final int PING_MESSAGE_INTERVAL = 5;
    private static final int MAX_PING_MESSAGES_TO_RESTART = 3;
    private int pingMessagesNoResponse = 0;
    private long lastPingSentAt = 0l;
    /**
     * Written by receiveUTCTime and read on the scheduler thread, hence volatile. Starting at the
     * current time makes it differ from any send time until a matching reply arrives.
     */
    private volatile long lastPingReceivedAt = System.currentTimeMillis();
    private String host;
    private Socket socket;
    private DataInputStream inputStream;
    private OutputStream outputStream;
    private ScheduledExecutorService pingSender;

    public Hearbeat(Socket socket, DataInputStream inputStream, OutputStream outputStream) {
        this.host = socket.getInetAddress().getHostAddress();
        this.socket = socket;
        this.inputStream = inputStream;
        this.outputStream = outputStream;

        pingSender = Executors.newScheduledThreadPool(1);
        // The first run happens immediately, and since lastPingSentAt is still 0 it sends a ping.
        pingSender.scheduleAtFixedRate(this::checkPingMessage, 0, PING_MESSAGE_INTERVAL, TimeUnit.SECONDS);
        sendPingMessage();
    }

    public void receiveUTCTime(PingReply pingReply) {
        lastPingReceivedAt = pingReply.getTime();
        LOGGER.debug("Receiving PONG from " + host + ":" + socket.getPort() + " AT " + new Date(lastPingReceivedAt));
    }

    /**
     * Synchronized because the constructor and the scheduler thread may both call it. Each send
     * clears the miss counter and stamps the ping with its send time, which the reply must echo.
     */
    private synchronized void sendPingMessage() {
        this.pingMessagesNoResponse = 0;
        this.lastPingSentAt = System.currentTimeMillis();
        PingRequest pingRequest = new PingRequest(lastPingSentAt);
        LOGGER.debug("Sending PING to " + host + ":" + socket.getPort() + " AT " + new Date());
        try {
            outputStream.write(RecordWriter.allocate_and_encode(pingRequest).array());
        } catch (IOException e) {
            LOGGER.error("Impossible to send the ping to keep the connection alive", e);
        }
    }

    public void checkPingMessage() {
        if (outputStream != null) {
            // A reply counts only if its time equals the exact send time: a ping stamped 1000
            // followed by a reply time of 1000 triggers the next ping, while any other reply time
            // is treated as no reply.
            if (this.lastPingSentAt <= 0 || this.lastPingSentAt == this.lastPingReceivedAt) {
                try {
                    sendPingMessage();
                } catch (Exception e) {
                    LOGGER.error("Impossible to send a ping to " + host + ":" + socket.getPort() + " (" + pingMessagesNoResponse + " of " + MAX_PING_MESSAGES_TO_RESTART + ")");
                }
            } else {
                pingMessagesNoResponse++;
                long diffSeconds = (System.currentTimeMillis() - this.lastPingReceivedAt) / 1000;
                LOGGER.error("Pong from " + host + ":" + socket.getPort() + " has not being received in " + diffSeconds + " seconds (" + pingMessagesNoResponse + " of " + MAX_PING_MESSAGES_TO_RESTART + ")");
                // With the 5 second interval, a ping still unanswered at three consecutive checks
                // brings the counter to 3 and closes the connection.
                if (pingMessagesNoResponse == MAX_PING_MESSAGES_TO_RESTART) {
                    this.pingMessagesNoResponse = 0;
                    try {
                        LOGGER.error("Closing the socket and reopen it again");
                        stop();
                    } catch (IOException e) {
                        LOGGER.error("Error closing the socket");
                    }
                }
            }
        }
    }

    /**
     * Each close is tried separately, so a failure on one resource still lets the others close,
     * and errors from the closes are swallowed.
     */
    public void stop() throws IOException {
        pingSender.shutdown();
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                //Ignore
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                //Ignore
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                //Ignore
            }
        }
    }

}
