/*
 * Request for stored data by sequence number: a set of sequence intervals, a cap on how many items
 * to return and an optional first sequence number, all written after the descriptor. The reading
 * constructor, thisSize and thisToBuffer must agree on the layout of 4 count bytes, a 2-byte flag,
 * a 4-byte number and 8 bytes per interval. The static interval helpers are shared with
 * PutSequenceData, which uses the same first/last int pairs.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.get;

import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.dataserver.StoredDataResult;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.provider.ISequenceDataCallback;
import com.gallato.util.lib.api.IntInterval;
import com.gallato.util.lib.api.IntIntervals;

import java.nio.ByteBuffer;

public class GetSequenceData extends GetBase<SequenceDataResult> {
	private final IntIntervals intervals;
	private final Integer firstSequenceNumber;
	private final int maxCount;
	private final ISequenceDataCallback callback;
	public GetSequenceData(TypeDescriptor descriptor, IntIntervals intervals, Integer firstSequenceNumber, int maxCount,
			ISequenceDataCallback callback) {
		super(descriptor);
		this.maxCount = maxCount;
		this.intervals = intervals;
		this.firstSequenceNumber = firstSequenceNumber;
		this.callback = callback;
	}
	public GetSequenceData(IRecordHeader header, ByteBuffer buffer, int limit) {
		super(header, buffer);
		// The receiver's limit caps the requested count, so a request for 5000 with a limit of
		// 1000 keeps 1000.
		maxCount = Math.min(buffer.getInt(), limit);
		// A short flag tells whether the int after it is the first sequence number.
		boolean hasFirst = buffer.getShort() != 0;
		int first = buffer.getInt();
		// The int is read even when the flag is zero, because thisToBuffer always writes 4 bytes
		// there.
		firstSequenceNumber = hasFirst ? first : null;
		callback = null;
		// The rest of the record is interval pairs: record size minus 36 descriptor bytes, 4
		// count bytes and 6 bytes of first sequence number, divided by 8. For example, 62 bytes
		// gives 2 intervals.
		intervals = readSequenceIntervals(buffer, (header.getRecordSize() - sizeBase - 10) / 8);
	}
 	/**
 	 * Reads count pairs of first and last ints and joins them with union; a count of zero or less
 	 * reads nothing and gives the empty set.
 	 */
 	public static IntIntervals readSequenceIntervals(ByteBuffer buffer, int count) {
 		IntIntervals si = IntIntervals.empty;
 		while (count-- > 0) {
			int a = buffer.getInt();
			int b = buffer.getInt();
 			si = IntIntervals.union(si, new IntIntervals(a, b));
 		}
 		return si;
 	}
 	public static void writeSequenceIntervals(ByteBuffer buffer, IntIntervals intervals) {
 		// Writes the head interval as a first/last pair, then moves on to what subtract leaves
 		// without it, until the set is empty.
 		for (; !intervals.isEmpty(); intervals = IntIntervals.subtract(intervals, new IntIntervals(intervals.peekHead()))) {
 			IntInterval s = intervals.peekHead();
 			buffer.putInt(s.getFirst());
 			buffer.putInt(s.getLast());
 		}
 	}
	public Integer getFirstSequenceNumber() {
		return firstSequenceNumber;
	}
	public IntIntervals getIntervals() {
		return intervals;
	}
 	public int getMaxCount() {
		return maxCount;
	}
	@Override
	void setAndNotify(SequenceDataResult data) {
		callback.setSequenceData(data);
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
		// 4 bytes for maxCount, 6 for the first sequence number, plus 8 per interval; must match
		// thisToBuffer and the reading constructor.
		return 4 + 6 + 8 * intervals.count();
	}
 	@Override
	public void thisToBuffer(ByteBuffer buffer) {
		buffer.putInt(maxCount);
		buffer.putShort((short)(firstSequenceNumber != null ? 1 : 0));
		buffer.putInt(firstSequenceNumber != null ? firstSequenceNumber : 0);
		writeSequenceIntervals(buffer, intervals);
	}
 	@Override
 	public String toString() {
 		return intervals + " max " + maxCount + " from " + getDescriptor();
 	}
}
