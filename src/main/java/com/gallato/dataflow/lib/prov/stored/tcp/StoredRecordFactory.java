package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.protocol.AbstractRecordFactory;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetControlsByCourseArea;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetEvent;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetRace;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceNumber;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutControlsByCourseArea;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutEvent;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutRace;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceNumber;

import java.nio.ByteBuffer;

/**
 * Builds the stored-data requests and answers for the message-system sockets; any other id
 * yields null, so the socket's own factory builds it (sign-in and the like).
 */
public class StoredRecordFactory extends AbstractRecordFactory {

	@Override
	public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer) {
		// The record type is held in the upper 12 bits of the id, the reference number in the
		// low 20 bits.
		switch (header.getId() & ~0xfffff) {
		// Only the type bits are compared. For example, id 0x20200005 masks to 0x20200000 and
		// becomes a GetSequenceData with reference number 5.
		case 0x20200000:
			return new GetSequenceData(header, buffer, 4096);
		case 0x20300000:
			return new GetLatestData(header, buffer);
		case 0x20800000:
			return new GetSequenceNumber(header, buffer);
		case 0x20A00000:
			return new GetEvent(header, buffer);
		case 0x20B00000:
			return new GetRace(header, buffer);
		case 0x20E00000:
			return new GetControlsByCourseArea(header, buffer);
		case 0x20500000:
			return new PutSequenceData(header, buffer);
		case 0x20600000:
			return new PutLatestData(header, buffer);
		case 0x20900000:
			return new PutSequenceNumber(header, buffer);
		case 0x20C00000:
			return new PutEvent(header, buffer);
		case 0x20D00000:
			return new PutRace(header, buffer);
		case 0x20F00000:
			return new PutControlsByCourseArea(header, buffer);
		default:
			// The buffer is left unread, so the socket's own factory can still parse the record.
			return null;
		}
	}
}
