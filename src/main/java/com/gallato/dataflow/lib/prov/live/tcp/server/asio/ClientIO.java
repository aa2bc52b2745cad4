/*
 * Serves one signed-in TCP client over keep-alive reader and writer objects on the same socket. It
 * answers UTCTime records with the server clock and turns LiveDataRequest records into subscribe
 * or unsubscribe calls on the parent server, replying with a response record. Every write goes
 * through send, which counts it both here and in the parent's queued_writes; the write callback
 * decrements both. A one-shot timer runs while the client has no subscriptions; on expiry a
 * Shutdown is queued and the connection is cancelled once that write completes. cancel returns at
 * once after its first call and leaves cleanup to the parent's removeClient.
 */
package com.gallato.dataflow.lib.prov.live.tcp.server.asio;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError;
import com.gallato.asio.lib.api.protocol.session.IHandleReadRecordKeepAlive;
import com.gallato.asio.lib.api.protocol.session.IHandleWriteKeepAlive;
import com.gallato.asio.lib.api.protocol.session.RecordReaderKeepAlive;
import com.gallato.asio.lib.api.protocol.session.WriterKeepAlive;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.dataserver.HandleAlias;
import com.gallato.data.lib.api.dataserver.LiveDataRequest;
import com.gallato.data.lib.api.dataserver.LiveDataRequestResponse;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.protocol.UTCTime;
import com.gallato.dataflow.lib.prov.live.server.DataServerSubscriptions;
import com.gallato.dataflow.lib.prov.live.tcp.server.RecordFactoryServer;
import com.gallato.dataflow.lib.spi.authentication.IClientPermissions;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.ByteBuffer;

public class ClientIO implements IHandleReadRecordKeepAlive, IHandleKeepAliveError, IHandleWriteKeepAlive, IHandleTimeout
{
	private static final Logger logger = Logger.getLogger(ClientIO.class);

	/**
	 * One decoder instance is shared by every client's reader.
	 */
	private static final IRecordFactory factory = new RecordFactoryServer();
	private final int serial_number;
	private final LiveDataServerTCPASIO parent;
	private final RecordReaderKeepAlive reader;
	private final WriterKeepAlive writer;
	private final IClientPermissions permissions;
	/**
	 * Holds the no-subscriptions timer; set to null when the first subscription arrives and
	 * recreated when the count drops back to zero.
	 */
	private Timer timer;

	private int subscription_count = 0;
	/**
	 * When non-null, the next successful write completion cancels the connection, logging this
	 * text.
	 */
	private String shutdown_after_write = null;
	/**
	 * Writes handed to the writer but not yet completed; the parent compares this with
	 * clientWriteQueueLimit to drop clients that fall behind.
	 */
	private int writeQueueSize = 0;

	public ClientIO(Duration client_keep_alive, Duration my_timeout, int serial_number, IClientPermissions permissions, LiveDataServerTCPASIO parent, TCPSocket socket)
	{
		this.serial_number = serial_number;
		this.permissions = permissions;
		this.parent = parent;
		reader = new RecordReaderKeepAlive(socket, factory, this, this, my_timeout.inMillis());
		writer = new WriterKeepAlive(reader.getSocket(), this, client_keep_alive.inMillis());
		// The idle countdown starts at construction, so a client that never subscribes is shut
		// down after parent.noSubscriptionsTimeout.
		timer = Asio.waitFromNowOnce(socket.getIOService(), parent.noSubscriptionsTimeout, this);
	}

	private void logInfo(Object mes)
	{
		logger.debug("(" + serial_number + ") " + mes);
	}

	/**
	 * Repeat calls return at once because the reader is already cancelled, so removeClient runs at
	 * most once per client.
	 */
	void cancel(Object mes)
	{
		if (reader.is_cancelled())
			return;
		if (mes != null)
			logInfo(mes);
		reader.cancel();
		writer.cancel();

		// The timer is null while the client holds at least one subscription.
		if (timer != null)
			timer.cancel();
		parent.removeClient(this);
		logInfo("Disconnected");
	}

	/**
	 * Each request gets exactly one response: Denied, Error or OK. A successful subscribe is
	 * followed by a HandleAlias that pairs the handle with the descriptor, so the client can match
	 * later HandleWithData records. For example, with a count of 0 a successful subscribe cancels
	 * the idle timer and sets the count to 1, and an unsubscribe back to 0 re-arms it.
	 */
	private void processLiveDataRequest(LiveDataRequest record)
	{
		logInfo("Received request: " + record);
		TypeDescriptor descriptor = record.getDescriptor();
		// Stays 0 unless a permitted subscribe succeeds.
		int handle = 0;
		String error_msg = null;
		String reject_reason = null;
		try
		{
			if (record.subscribe())
			{
				// A null reason means the subscription is allowed.
				reject_reason = permissions.maySubscribeTo(descriptor, serial_number);
				if (reject_reason == null)
					handle = parent.subscribe(descriptor, this);
			}
			else
				parent.unsubscribe(descriptor, this);
		}
		catch (DataServerSubscriptions.AlreadySet ex)
		{
			error_msg = "Already subscribes";
		}
		catch (DataServerSubscriptions.NotSet ex)
		{
			error_msg = "Subscription non-existent";
		}

		// All ok?
		if (reject_reason != null)
		{
			logInfo("Access denied");
			sendRecord(LiveDataRequestResponse.createDenied(record, reject_reason));
		}
		else if (error_msg != null)
		{
			logInfo("(Un)subscription error, " + error_msg);
			sendRecord(LiveDataRequestResponse.createError(record, error_msg));
		}
		else
		{
			logInfo("Request ok");
			sendRecord(LiveDataRequestResponse.createOK(record));
			if (record.subscribe())
			{
				sendRecord(new HandleAlias(handle, descriptor));
				if (subscription_count == 0)
				{
					timer.cancel();
					timer = null;
				}
				subscription_count++;
			}
			else
			{
				subscription_count--;
				if (subscription_count == 0)
					timer = Asio.waitFromNowOnce(reader.getSocket().getIOService(), parent.noSubscriptionsTimeout, this);
			}
		}
	}

	/**
	 * Dispatches each decoded record; a null record means the factory did not recognise its id.
	 */
	@Override
	public void handle_read_record_keep_alive(IRecord record)
	{
		// Can't parse it?
		if (record == null)
		{
			logInfo("Ignoring unknown record");
		}
		// Is a live data request?
		else if (record instanceof LiveDataRequest)
		{
			processLiveDataRequest((LiveDataRequest) record);
		}
		else if (record instanceof UTCTime)
		{
			sendRecord(new UTCTime(TimeUtils.getUTCTime()));
		}
		// What the hell is it anyway?
		else
		{
			logInfo("Ignoring unknown record " + record.getHeader() + ", " + record);
		}
	}

	@Override
	public void handle_keep_alive_error(IOMessageCode error, KeepAliveError type)
	{
		// A read timeout is logged as a connection timeout; any other keep-alive failure logs the
		// IO error itself.
		cancel((type == KeepAliveError.ReadTimeout) ? "Connection timeout" : error);
	}

	@Override
	public void handle_write_keep_alive(IOMessageCode error)
	{
		// Both counters are decremented before the error check, so they stay balanced with send
		// even for failed writes.
		parent.queued_writes--;
		writeQueueSize--;
		if (!error.isOK())
			cancel(error);
		else if (shutdown_after_write != null)
			cancel(shutdown_after_write);
	}

	@Override
	public void handle_timeout(IOMessageCode error)
	{
		// Only an OK expiry acts; the cancel is deferred to the write callback so the Shutdown
		// record is written first.
		if (error.isOK())
		{
			shutdown_after_write = "No subscriptions, shutting down";
			sendRecord(new Shutdown(1, "No subscriptions"));
		}
	}

	int serial_number()
	{
		return serial_number;
	}

	/**
	 * Callers that share one encoded buffer between clients pass each a duplicate, so every write
	 * has its own position and limit.
	 */
	void send(ByteBuffer buffer)
	{
		parent.queued_writes++;
		writeQueueSize++;
		writer.write(buffer, this);
	}

	int getWriteQueueSize()
	{
		return writeQueueSize;
	}

	private void sendRecord(IRecord record)
	{
		send(RecordWriter.allocate_and_encode(record));
	}

	@Override
	public int hashCode()
	{
		// Identity is the serial number, so the parent's clients set matches clients by it.
		return serial_number;
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof ClientIO) && (serial_number == ((ClientIO) obj).serial_number);
	}
}
