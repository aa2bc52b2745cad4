package com.gallato.dataflow.lib.prov.stored.tcp.get;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutBase;

import java.nio.ByteBuffer;

public abstract class GetBase<R> implements IRecord {
	static final int sizeBase = 36; // used by subclasses
	private final TypeDescriptor descriptor;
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
	 * Hands the result or error to the callback given to the request.
	 */
	/*package*/abstract void setAndNotify(R data);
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
	/**
	 * The reference number after refNum: they run from 1 to 0xfffff, the 20 bits the record id has
	 * for them, and then start at 1 again.
	 */
	public static int nextRefNum(int refNum) {
		return refNum % 0xfffff + 1;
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
