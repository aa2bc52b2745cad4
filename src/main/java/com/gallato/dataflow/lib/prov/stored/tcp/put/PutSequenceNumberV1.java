/*
 * Reply carrying a single sequence number and its time, followed by the 2-byte code, 14 bytes in
 * all.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.data.lib.api.dataserver.StoredDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

public class PutSequenceNumberV1 extends PutBase<SequenceNumberResult> {
	public PutSequenceNumberV1(int callbackId, SequenceNumberResult snr) {
		super(callbackId, snr);
	}
	public PutSequenceNumberV1(RecordInfo header, ByteBuffer buffer) {
		super(header, readData(buffer));
	}
	private static SequenceNumberResult readData(ByteBuffer buffer) {
		int seq = buffer.getInt();
		long time = buffer.getLong();
		StoredDataResult.Code code = StoredDataResult.Code.fromBuffer(buffer);
		// The one number and time become both ends of the result's intervals.
		return SequenceNumberResult.make(code, seq, time, seq, time);
	}
	@Override
	protected int thisId() {
		return 541065216;
	}
	@Override
	protected int thisSize() {
		return 4+8+2;
	}
	@Override
	protected void thisToBuffer(ByteBuffer buffer) {
		SequenceNumberResult snr = getData();
		// Only the first ends are written, so a decoded copy of this record has the same value at
		// both ends.
		buffer.putInt(snr.sequenceInterval.getFirst());
		buffer.putLong(snr.timeInterval.getFirst());
		snr.code.toBuffer(buffer);
	}
}
