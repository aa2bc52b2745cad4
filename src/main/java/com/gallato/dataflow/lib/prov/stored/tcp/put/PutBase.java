/*
 * Base for reply records that carry a result R back to the request with the same reference number.
 * The header id is the subclass id ORed with the reference number, and the header size is the
 * subclass payload alone, with no descriptor part as GetBase adds.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

public abstract class PutBase<R> implements IRecord {
	private final int refNum;
	private final R data;
	protected PutBase(int refNum, R data) {
		this.refNum = refNum;
		this.data = data;
	}
	protected PutBase(IRecordHeader header, R data) {
		this(header.getId() & 0xfffff, data);
	}
	public R getData() {
		return data;
	}
	public int getRefNum() {
		return refNum;
	}
	protected abstract int thisId();
	protected abstract int thisSize();
	protected abstract void thisToBuffer(ByteBuffer buffer);

	@Override
	public IRecordHeader getHeader() {
		return new RecordInfo(thisId() | refNum, thisSize());
	}
	@Override
	public void toBuffer(ByteBuffer buffer) {
		thisToBuffer(buffer);
	}
	@Override
	public String toString() {
		return data.toString();
	}

}
