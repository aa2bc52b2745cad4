package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.util.lib.api.TimeUtils;

import java.nio.ByteBuffer;

public class GetSequenceNumber extends GetBase<SequenceNumberResult> {
	/**
	 * Two longs: fromTime and toTime.
	 */
	private static final int sizeLocal = 16;
	protected static final int sizeRecord = sizeBase + sizeLocal;
	private final long fromTime;
	private final long toTime;
	public GetSequenceNumber(TypeDescriptor descriptor, long fromTime, long toTime) {
		super(descriptor);
		this.fromTime = fromTime;
		this.toTime = toTime;
	}
	public GetSequenceNumber(IRecordHeader header, ByteBuffer buffer) {
		super(header, buffer);
		// Read order, fromTime then toTime, must match thisToBuffer.
		fromTime = buffer.getLong();
		toTime = buffer.getLong();
	}
	public long getFromTime() {
		return fromTime;
	}
	public long getToTime() {
		return toTime;
	}
	@Override
	public void setError() {
		// Every error uses the same shared error result.
		setAndNotify(SequenceNumberResult.error);
	}
	@Override
	public int thisId() {
		return 545259520;
	}
	@Override
	public int thisSize() {
		return sizeLocal;
	}
	@Override
	public void thisToBuffer(ByteBuffer buffer) {
		buffer.putLong(fromTime);
		buffer.putLong(toTime);
	}
	@Override
	public String toString() {
		return TimeUtils.formatDate(fromTime) + " <= " + getDescriptor() + " <= " + TimeUtils.formatDate(toTime);
	}
}
