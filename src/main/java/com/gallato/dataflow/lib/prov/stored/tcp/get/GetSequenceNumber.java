/*
 * Request for the sequence range that matches a time range from fromTime to toTime, sent as the
 * descriptor followed by two 8-byte times. The sending side builds it with a callback for the
 * SequenceNumberResult. The receiving side decodes the times in the order thisToBuffer writes them
 * and has no callback.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.get;

import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.provider.ISequenceIntervalCallback;
import com.gallato.util.lib.api.TimeUtils;

import java.nio.ByteBuffer;

public class GetSequenceNumber extends GetBase<SequenceNumberResult> {
	/**
	 * Two 8-byte times; sizeRecord adds the 36-byte base, giving a full record of 52 bytes.
	 */
	private static final int sizeLocal = 16;
	protected static final int sizeRecord = sizeBase + sizeLocal;
	private final long fromTime;
	private final long toTime;
	private final ISequenceIntervalCallback callback;
	public GetSequenceNumber(TypeDescriptor descriptor, long fromTime, long toTime, ISequenceIntervalCallback callback) {
		super(descriptor);
		this.fromTime = fromTime;
		this.toTime = toTime;
		this.callback = callback;
	}
	public GetSequenceNumber(IRecordHeader header, ByteBuffer buffer) {
		super(header, buffer);
		// fromTime must be read before toTime to match the order thisToBuffer writes them.
		fromTime = buffer.getLong();
		toTime = buffer.getLong();
		callback = null;
	}
	public long getFromTime() {
		return fromTime;
	}
	public long getToTime() {
		return toTime;
	}
	@Override
	void setAndNotify(SequenceNumberResult data) {
		callback.setSequenceInterval(data);
	}
	@Override
	public void setError() {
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
