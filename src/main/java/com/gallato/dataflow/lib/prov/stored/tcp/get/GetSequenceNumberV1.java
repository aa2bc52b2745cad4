/*
 * Request for one sequence number at a given time, sent as the descriptor, an 8-byte time and a
 * 2-byte flag. The flag chooses between the first entry on or after the time and the last one on
 * or before it, as toString words it. Decoding reads the time and then the flag, the order
 * thisToBuffer writes them, and leaves the callback null.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.get;

import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.provider.ISequenceIntervalCallback;
import com.gallato.util.lib.api.TimeUtils;

import java.nio.ByteBuffer;

public class GetSequenceNumberV1 extends GetBase<SequenceNumberResult> {
	/**
	 * 8 time bytes plus 2 flag bytes; with the base the full record is 46 bytes.
	 */
	private static final int sizeLocal = 10;
	protected static final int sizeRecord = sizeBase + sizeLocal;
	private final long time;
	private final boolean first;
	private final ISequenceIntervalCallback callback;
	public GetSequenceNumberV1(TypeDescriptor descriptor, long time, boolean first, ISequenceIntervalCallback callback) {
		super(descriptor);
		this.time = time;
		this.first = first;
		this.callback = callback;
	}
	public GetSequenceNumberV1(IRecordHeader header, ByteBuffer buffer) {
		super(header, buffer);
		time = buffer.getLong();
		// Any nonzero short counts as true, though thisToBuffer only writes 1 or 0.
		first = buffer.getShort() != 0;
		callback = null;
	}
	public boolean requestFirst() {
		return first;
	}
	public long getTime() {
		return time;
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
		return 537919488;
	}
	@Override
	public int thisSize() {
		return sizeLocal;
	}
	@Override
	public void thisToBuffer(ByteBuffer buffer) {
		buffer.putLong(time);
		buffer.putShort((short)(first ? 1 : 0));
	}
	@Override
	public String toString() {
		return (first ? "First on or after" : "Last on or before") +
				" " + TimeUtils.formatDate(time) + " for " + getDescriptor();
	}
}
