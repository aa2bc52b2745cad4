/*
 * Decodes records that clients send to the server. It picks a concrete record class from the
 * record id and builds it from the buffer. Time, ping and live-data-request records are handled.
 */
package com.gallato.dataflow.lib.prov.live.tcp.server;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.dataserver.LiveDataRequest;
import com.gallato.data.lib.api.protocol.AbstractRecordFactory;
import com.gallato.data.lib.api.protocol.PingReply;
import com.gallato.data.lib.api.protocol.PingRequest;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.data.lib.api.protocol.UTCTime;

import java.nio.ByteBuffer;

public class RecordFactoryServer extends AbstractRecordFactory
{

	@Override
	public IRecord fromBuffer(RecordInfo info, ByteBuffer buffer)
	{
		switch (info.getId())
		{
		case GallaToProtocol.Major.UTCTime:
			return new UTCTime(buffer);
		case GallaToProtocol.Major.PING_REQUEST:
			return new PingRequest(buffer);
		case GallaToProtocol.Major.PING_REPLY:
			return new PingReply(buffer);
		case GallaToProtocol.Major.LIVE_DATA_REQUEST:
			return new LiveDataRequest(buffer);
		// Unrecognised ids give null, which ClientIO's read handler logs as an unknown record and
		// ignores.
		default:
			return null;
		}
	}
}
