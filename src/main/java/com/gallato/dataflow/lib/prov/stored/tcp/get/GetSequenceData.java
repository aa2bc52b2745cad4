package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.StoredDataResult;
import com.gallato.util.lib.api.IntInterval;
import com.gallato.util.lib.api.IntIntervals;

import java.nio.ByteBuffer;

public class GetSequenceData extends GetBase<SequenceDataResult> {
	private final IntIntervals intervals;
	private final int maxCount;
	public GetSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int maxCount) {
		super(descriptor);
		this.maxCount = maxCount;
		this.intervals = intervals;
	}
	public GetSequenceData(IRecordHeader header, ByteBuffer buffer, int limit) {
		super(header, buffer);
		// The requested count is capped by the local limit, whatever the peer sent.
		maxCount = Math.min(buffer.getInt(), limit);
		// The rest of the record is interval pairs: record size minus 36 descriptor bytes and 4
		// count bytes, divided by 8. For example, 56 bytes gives 2 intervals.
		intervals = readSequenceIntervals(buffer, (header.getRecordSize() - sizeBase - 4) / 8);
	}
 	static IntIntervals readSequenceIntervals(ByteBuffer buffer, int count) {
 		IntIntervals si = IntIntervals.empty;
 		while (count-- > 0) {
			int a = buffer.getInt();
			int b = buffer.getInt();
 			// Union merges overlapping or duplicate pairs, so the result may hold fewer intervals
 			// than were read.
 			si = IntIntervals.union(si, new IntIntervals(a, b));
 		}
 		return si;
 	}
 	static void writeSequenceIntervals(ByteBuffer buffer, IntIntervals intervals) {
 		// Writes the head interval as a first,last pair of ints, then removes it, until none
 		// remain.
 		for (; !intervals.isEmpty(); intervals = IntIntervals.subtract(intervals, new IntIntervals(intervals.peekHead()))) {
 			IntInterval s = intervals.peekHead();
 			buffer.putInt(s.getFirst());
 			buffer.putInt(s.getLast());
 		}
 	}
	public IntIntervals getIntervals() {
		return intervals;
	}
 	public int getMaxCount() {
		return maxCount;
	}
	@Override
	public void setError() {
		setAndNotify(new SequenceDataResult(StoredDataResult.Code.Error));
	}
 	@Override
	public int thisId() {
		return 538968064;
	}
 	@Override
	public int thisSize() {
		// 4 bytes for maxCount plus 8 per interval; must match thisToBuffer and the reading
		// constructor.
		return 4 + 8 * intervals.count();
	}
 	@Override
	public void thisToBuffer(ByteBuffer buffer) {
		buffer.putInt(maxCount);
		writeSequenceIntervals(buffer, intervals);
	}
 	@Override
 	public String toString() {
 		return intervals + " max " + maxCount + " from " + getDescriptor();
 	}
}
