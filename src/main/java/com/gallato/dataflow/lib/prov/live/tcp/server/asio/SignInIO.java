/*
 * Runs the sign-in handshake for one freshly accepted socket. It reads a SignIn record, checks the
 * requested keep-alive and the group's permissions, then writes either a SignIn reply or a
 * Shutdown. After that write it either hands the socket to the parent as a client or reports
 * failure. A timer started in the constructor fails the handshake if it has not finished within
 * parent.signinTimeout. shutdown_after_write carries a rejection from the read handler to the
 * write handler.
 */
package com.gallato.dataflow.lib.prov.live.tcp.server.asio;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IHandleWrite;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.asio.lib.api.record.IHandleReadRecord;
import com.gallato.asio.lib.api.record.RecordReader;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.protocol.SignIn;
import com.gallato.dataflow.lib.spi.authentication.IClientPermissions;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.autolog.Logger;

public class SignInIO implements IHandleReadRecord, IHandleWrite
{
	private static final Logger logger = Logger.getLogger(SignInIO.class);
	private final LiveDataServerTCPASIO parent;
	private final TCPSocket socket;
	private final int serial_number;
	private final Timer timer;
	// Set when received signin record
	private IClientPermissions permissions;
	private Duration client_keep_alive;
	/**
	 * Non-null means the reply is a rejection, and the socket is cancelled once it has been
	 * written.
	 */
	private String shutdown_after_write = null;

	private final IHandleTimeout handleTimeout = new IHandleTimeout()
	{
		@Override
		public void handle_timeout(IOMessageCode error)
		{
			// Only an expiry with an OK code fails the sign-in.
			if (error.isOK())
				cancel("Timeout");
		}
	};

	public SignInIO(LiveDataServerTCPASIO parent, TCPSocket socket, int serial_number)
	{
		this.parent = parent;
		this.socket = socket;
		this.serial_number = serial_number;
		timer = Asio.waitFromNowOnce(socket.getIOService(), parent.signinTimeout, handleTimeout);
	}

	public void start()
	{
		RecordReader reader = new RecordReader(socket, SignIn.signInFactory);
		// A single record is read; nothing further is read from this socket here.
		reader.read_record(this);
	}

	private void cancel(String reason)
	{
		// Stops the timeout and the IO handlers from both reporting a failure for the same socket.
		if (socket.cancelled())
			return;
		socket.cancel();
		timer.cancel();
		parent.signinFailed(serial_number, reason);
	}

	private void logDebug(Object mes)
	{
		logger.debug("(" + serial_number + ") " + mes);
	}

	@Override
	public void handle_read_record(IRecord record, IOMessageCode error)
	{
		if (error.isOK())
		{
			if ((record != null) && (record instanceof SignIn))
			{
				SignIn signin = (SignIn) record;
				logDebug("Received sign-in | " + signin);
				client_keep_alive = signin.get_keep_alive();
				IRecord send_back;
				// For example, a requested keep-alive of 1 second is below the 2-second minimum
				// and is answered with a severity-100 Shutdown.
				if (client_keep_alive.compareTo(parent.minimumClientKeepAlive) < 0)
				{
					shutdown_after_write = "Keep-alive too low (" + client_keep_alive + " < " + parent.minimumClientKeepAlive + ")";
					send_back = new Shutdown(100, shutdown_after_write);
				}
				else
				{
					permissions = parent.getPermissions(signin);
					Pair<String, Short> reject = permissions.mayConnect();
					if (reject != null)
					{
						String mes = reject.first();
						// A null severity is sent as 0; the Shutdown carries the bare reason,
						// while the logged text adds the access-denied prefix.
						short severity = (reject.second() != null) ? reject.second() : 0;
						shutdown_after_write = "Access denied";
						if (mes != null)
							shutdown_after_write += " | " + mes;
						send_back = new Shutdown(severity, mes);
					}
					else
					{
						send_back = new SignIn(null, parent.getServerIdentifier(), serial_number, parent.serverKeepAlive);
					}
				}
				socket.write(RecordWriter.allocate_and_encode(send_back), this);
			}
			else
			{
				cancel("Expecting sign-in record");
			}
		}
		else
		{
			cancel(error.toString());
		}
	}

	@Override
	public void handle_write(IOMessageCode error)
	{
		if (error.isOK())
		{
			if (shutdown_after_write == null)
			{
				// The sign-in timer is stopped before the handover so it cannot cancel a socket
				// now owned by ClientIO.
				timer.cancel();
				parent.addClient(socket, permissions, client_keep_alive, serial_number);
			}
			else
				cancel(shutdown_after_write);
		}
		else
			cancel(error.toString());
	}
}
