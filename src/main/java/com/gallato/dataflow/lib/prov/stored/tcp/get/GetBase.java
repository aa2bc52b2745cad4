package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public abstract class GetBase<R> implements IRecord {
	static final int sizeBase = 36; // used by subclasses
	private final TypeDescriptor descriptor;
	/**
	 * Capacity one holds a single result per request; a second offer fails instead of replacing
	 * the first.
	 */
	private final BlockingQueue<R> queue = new ArrayBlockingQueue<>(1);
	/*package*/GetBase(TypeDescriptor descriptor) {
		this.descriptor = descriptor;
	}
	/*package*/GetBase(IRecordHeader header, ByteBuffer buffer) {
		this(new TypeDescriptor(buffer));
		// Only the low 20 bits of the header id are the reference number; the bits above carry the
		// record type from thisId().
		setRefNum(header.getId() & 0xfffff);
	}
	public TypeDescriptor getDescriptor() {
		return descriptor;
	}
	/**
	 * Blocks until a result or error is set; an interrupt returns null rather than a result.
	 */
	public R get() {
		try {
			return queue.take();
		} catch (InterruptedException ex) {
			// ignore
			return null;
		}
	}
	/*package*/void setAndNotify(R data) { // thread-safe
		// offer never blocks, so a second result for the same request throws rather than waiting.
		if (!queue.offer(data)) throw new RuntimeException("Double addition");
	}
	public void set(PutBase<R> put) {
		setAndNotify(put.getData());
	}
	public abstract void setError();
	
	private int refNum;
	public final void setRefNum(int refNum) {
		this.refNum = refNum;
	}
	public int getRefNum() {
		return refNum;
	}
	/*package*/abstract int thisId();
	/*package*/abstract int thisSize();
	/*package*/abstract void thisToBuffer(ByteBuffer buffer);
	
	@Override
	public IRecordHeader getHeader() {
		// The reference number must fit in 20 bits, or OR-ing it into thisId() would corrupt the
		// type bits.
		if (refNum < 0 || refNum > 0xfffff) throw new RuntimeException("GetBase reference number");
		// Record size is the descriptor's 36 bytes plus the subclass payload.
		return new RecordInfo(thisId() | refNum, sizeBase + thisSize());
	}
	@Override
	public void toBuffer(ByteBuffer buffer) {
		// Descriptor must be written first, matching the constructor that reads it before the
		// subclass fields.
		descriptor.toBuffer(buffer);
		thisToBuffer(buffer);
	}
}
