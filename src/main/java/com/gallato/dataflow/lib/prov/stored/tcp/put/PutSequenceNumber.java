/*
 * Reply carrying a sequence number range with its time range: the first and last sequence ints,
 * the first and last times as longs, then the 2-byte code, 28 bytes in all. readData and
 * thisToBuffer use this same order.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.dataserver.StoredDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;

import java.nio.ByteBuffer;

public class PutSequenceNumber extends PutBase<SequenceNumberResult> {
	public PutSequenceNumber(int callbackId, SequenceNumberResult snr) {
		super(callbackId, snr);
	}
	public PutSequenceNumber(IRecordHeader header, ByteBuffer buffer) {
		super(header, readData(buffer));
	}
	private static SequenceNumberResult readData(ByteBuffer buffer) {
		int fromSeq = buffer.getInt();
		int toSeq = buffer.getInt();
		long fromTime = buffer.getLong();
		long toTime = buffer.getLong();
		StoredDataResult.Code code = StoredDataResult.Code.fromBuffer(buffer);
		// make takes the code first and pairs each sequence number with its time, which differs
		// from the order on the wire.
		return SequenceNumberResult.make(code, fromSeq, fromTime, toSeq, toTime);
	}
	@Override
	protected int thisId() {
		return 546308096;
	}
	@Override
	protected int thisSize() {
		return 4+4+8+8+2;
	}
	@Override
	protected void thisToBuffer(ByteBuffer buffer) {
		SequenceNumberResult snr = getData();
		buffer.putInt(snr.sequenceInterval.getFirst());
		buffer.putInt(snr.sequenceInterval.getLast());
		buffer.putLong(snr.timeInterval.getFirst());
		buffer.putLong(snr.timeInterval.getLast());
		snr.code.toBuffer(buffer);
	}
}
