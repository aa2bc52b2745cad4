/*
 * Reply carrying sequence data: a 2-byte code, a 4-byte interval count, the intervals as
 * first/last int pairs and then length-prefixed data blocks. It uses GetSequenceData's interval
 * helpers, so the pair layout matches the request. Reading stops when the record size is used up,
 * and thisSize counts the same bytes thisToBuffer writes.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.asio.lib.api.protocol.ProtocolException;
import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.dataserver.StoredDataResult;
import com.gallato.data.lib.api.dataserver.sequence.DataSequenceTimeBytes;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceData;
import com.gallato.util.lib.api.IntIntervals;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;

public class PutSequenceData extends PutBase<SequenceDataResult> {
	public PutSequenceData(int callbackId, SequenceDataResult sdr) {
		super(callbackId, sdr);
	}
	public PutSequenceData(IRecordHeader header, ByteBuffer buffer) {
		super(header, readData(header, buffer));
	}
	private static SequenceDataResult readData(IRecordHeader header, ByteBuffer buffer) {
		StoredDataResult.Code code = StoredDataResult.Code.fromBuffer(buffer);
		int count = buffer.getInt();
		IntIntervals si = GetSequenceData.readSequenceIntervals(buffer, count);
		// Bytes left for data blocks; for example, a 60-byte record with 2 intervals leaves 60 -
		// 22 = 38.
		int size = header.getRecordSize() - (2+4+8*count);
		Collection<DataSequenceTimeBytes> data = new LinkedList<>();
		while (size > 0) {
			int len = buffer.getInt();
			data.add(new DataSequenceTimeBytes(buffer, len));
			size -= 4 + len;
		}
		// A final block longer than the bytes left makes size negative, which means the count or
		// the lengths don't fit the record.
		if (size < 0) {
			throw new ProtocolException("PutSequenceData");
		}
		return new SequenceDataResult(data, si, code);
	}
	@Override
	protected int thisId() {
		return 542113792;
	}
	@Override
	protected int thisSize() {
		SequenceDataResult sdr = getData();
		int s = 2+4+8*sdr.intervals.count();
		for (DataSequenceTimeBytes d : sdr.data) {
			s += 4 + d.size();
		}
		return s;
	}

	@Override
	protected void thisToBuffer(ByteBuffer buffer) {
		SequenceDataResult sdr = getData();
		sdr.code.toBuffer(buffer);
		buffer.putInt(sdr.intervals.count());
		GetSequenceData.writeSequenceIntervals(buffer, sdr.intervals);
		for (DataSequenceTimeBytes d : sdr.data) {
			buffer.putInt(d.size());
			d.to_buffer(buffer);
		}
	}

}
