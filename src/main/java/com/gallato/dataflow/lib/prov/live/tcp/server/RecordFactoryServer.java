package com.gallato.dataflow.lib.prov.live.tcp.server;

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
		// Ids with no case yield null, which the client reader logs and ignores instead of closing
		// the connection.
		switch (info.getId())
		{
		case 100663296:
			return new UTCTime(buffer);
		case 167772160:
			return new PingRequest(buffer);
		case 184549376:
			return new PingReply(buffer);
		case 554696704:
			return new LiveDataRequest(buffer);
		default:
			return null;
		}
	}
}
