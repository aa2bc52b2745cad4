package com.gallato.message.system.lib.impl.common;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.protocol.PingReply;
import com.gallato.data.lib.api.protocol.PingRequest;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * One blocking socket of the message system, kept alive by a Heartbeat.
 */
public class Connection {

	private final DataInputStream inputStream;
	private final OutputStream outputStream;
	private final Heartbeat heartbeat;
	private final RecordFactory recordFactory;

	public Connection(Socket socket, String name, boolean heartbeat, RecordFactory recordFactory) throws IOException {
		this.recordFactory = recordFactory;
		// Buffered, so the header and body reads need few socket reads.
		this.inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		this.outputStream = socket.getOutputStream();
		this.heartbeat = new Heartbeat(socket, name, inputStream, outputStream, heartbeat);
	}

	/**
	 * Each record goes out in one write, as the Heartbeat's pings do, so the two never interleave.
	 */
	public void send(IRecord record) throws IOException {
		outputStream.write(RecordWriter.allocate_and_encode(record).array());
	}

	/**
	 * Reads records until the connection fails or is closed, and returns the cause. Pings are
	 * answered with the request's time and start this side's pings too; replies go to the
	 * Heartbeat; unknown records are skipped; the others go to the handler.
	 */
	public IOException read(Consumer<IRecord> handler) {
		try {
			while (true) {
				final byte[] header = new byte[RecordInfo.size];
				// readFully throws EOFException when the peer closes, which ends the loop like any
				// other IOException.
				inputStream.readFully(header);
				final RecordInfo recordInfo = new RecordInfo(ByteBuffer.wrap(header));
				// The body length comes from the header just read.
				final byte[] body = new byte[recordInfo.getRecordSize()];
				inputStream.readFully(body);
				// Null for unknown records, which fall through every branch below.
				final IRecord record = recordFactory.getRecord(recordInfo, ByteBuffer.wrap(body));
				if (record instanceof PingRequest) {
					// Answered on the reader thread, before the next record is read.
					send(new PingReply(((PingRequest) record).getTime()));
					heartbeat.enabled();
				} else if (record instanceof PingReply) {
					heartbeat.receiveUTCTime((PingReply) record);
				} else if (record != null) {
					handler.accept(record);
				}
			}
		} catch (IOException e) {
			// Stopped here, so callers need not stop a connection whose read has returned.
			stop();
			return e;
		}
	}

	/**
	 * Senders and stop() call this to end the reader; read() calls it when it fails.
	 */
	public void stop() {
		try {
			heartbeat.stop();
		} catch (IOException e) {
			// Heartbeat.stop ignores each close failure itself
		}
	}

}
