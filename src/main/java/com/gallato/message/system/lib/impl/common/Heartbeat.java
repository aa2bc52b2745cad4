/*
 * Keeps a socket connection alive by checking every five seconds, on a dedicated thread, whether
 * the last ping was answered. If it was, a new ping is sent. After three checks in a row find it
 * unanswered, the connection is closed. The reply handler stores the time carried by each pong,
 * and a ping counts as answered only when that time equals the send time of the last ping. Closing
 * shuts down the schedule, both streams and the socket.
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
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Heartbeat implements ThreadFactory {

	private static final Logger LOGGER = Logger.getLogger(Heartbeat.class);
	private static final int PING_MESSAGE_INTERVAL = 5; // seconds
	private static final int MAX_PING_MESSAGES_TO_RESTART = 3;
	/**
	 * Consecutive checks that found the last ping unanswered; reset when a new ping goes out and
	 * when the limit triggers a close.
	 */
	private int pingMessagesNoResponse = 0;
	private long lastPingSentAt = 0L;
	/**
	 * Starts at construction time so the first unanswered-ping log measures from creation. It is
	 * volatile, so a value stored by receiveUTCTime is seen by the schedule thread.
	 */
	private volatile long lastPingReceivedAt = System.currentTimeMillis();
	private String host;
	private Socket socket;
	private DataInputStream inputStream;
	private OutputStream outputStream;
	private ScheduledExecutorService pingSender;
	private boolean supportsHeartbeat = false;
	private String name;

	public Heartbeat(Socket socket, String name, DataInputStream inputStream, OutputStream outputStream, boolean enabled) {

		// The socket must already be connected, since getInetAddress returns null otherwise.
		this.host = socket.getInetAddress().getHostAddress();
		this.name = name;
		this.socket = socket;
		this.inputStream = inputStream;
		this.outputStream = outputStream;

		if (enabled) {
			enabled();
		}

	}

	public void receiveUTCTime(PingReply pingReply) {
		lastPingReceivedAt = pingReply.getTime();
		LOGGER.trace("Receiving PONG from " + host + ":" + socket.getPort() + " AT " + new Date(lastPingReceivedAt));
	}

	private synchronized void sendPingMessage() {
		// Nothing is sent until enabled() has switched the heartbeat on.
		if (!supportsHeartbeat) {
			return;
		}

		pingMessagesNoResponse = 0;
		lastPingSentAt = System.currentTimeMillis();
		PingRequest pingRequest = new PingRequest(lastPingSentAt);
		LOGGER.trace("Sending PING to " + host + ":" + socket.getPort() + " AT " + new Date());
		try {
			// A write failure is only logged, so the next check sees this ping as unanswered and
			// counts it toward the limit.
			this.outputStream.write(RecordWriter.allocate_and_encode(pingRequest).array());
		} catch (IOException e) {
			LOGGER.error("Impossible to send the ping to keep the connection alive", e);
		}
	}

	public void checkPingMessage() {
		if (outputStream == null || !supportsHeartbeat) {
			return;
		}

		// Example: a ping sent at 10,000 ms and a pong carrying 10,000 match, so a new ping goes
		// out. If no pong arrives, checks 5, 10 and 15 seconds later count 1, 2 and 3, and the
		// third closes the connection. No new ping is sent while one is outstanding.
		if (lastPingSentAt > 0 && lastPingSentAt != lastPingReceivedAt) {
			// A previous ping was sent, but the pong was not received.
			pingMessagesNoResponse++;
			final long diffSeconds = (System.currentTimeMillis() - lastPingReceivedAt) / 1000;
			LOGGER.error("Pong from " + host + ":" + socket.getPort() + " has not being received in " + diffSeconds + " seconds "
			        + "(" + pingMessagesNoResponse + " of " + MAX_PING_MESSAGES_TO_RESTART + ")");
			if (pingMessagesNoResponse == MAX_PING_MESSAGES_TO_RESTART) {
				// Close socket and reopen it again
				pingMessagesNoResponse = 0;
				try {
					LOGGER.error("Closing the socket and reopen it again");
					// Also shuts down this schedule, so no further checks run after the connection
					// is closed.
					stop();
				} catch (IOException e) {
					LOGGER.error("Error closing the socket");
				}
			}
			return;
		}

		try {
			sendPingMessage();
		} catch (Exception e) {
			LOGGER.error("Impossible to send a ping to " + host + ":" + socket.getPort() + " " + "(" + pingMessagesNoResponse + " of "
			        + MAX_PING_MESSAGES_TO_RESTART + ")");
			return;
		}

	}

	/**
	 * The flag makes repeat calls harmless, so only one scheduler is ever created. The schedule's
	 * first check runs immediately, alongside the explicit first ping below.
	 */
	public void enabled() {
		if (!supportsHeartbeat) {
			supportsHeartbeat = true;
			pingSender = Executors.newSingleThreadScheduledExecutor(this);
			pingSender.scheduleAtFixedRate(this::checkPingMessage, 0L, PING_MESSAGE_INTERVAL, TimeUnit.SECONDS);

			// Send first ping
			sendPingMessage();
		}
	}

	/**
	 * Closes the connection and all its associated resources
	 * 
	 * @throws IOException
	 */
	public void stop() throws IOException {
		// Each resource is closed separately with its failure swallowed, so a failing stream does
		// not stop the socket from being closed.
		if (pingSender != null) {
			pingSender.shutdown();
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Exception e) {
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable, "Heartbeat for " + name);
	}

}
