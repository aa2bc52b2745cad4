package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.StoredDataResult;

import java.nio.ByteBuffer;

public class GetLatestData extends GetBase<LatestDataResult> {
	public GetLatestData(TypeDescriptor descriptor) {
		super(descriptor);
	}
	public GetLatestData(IRecordHeader header, ByteBuffer buffer) {
		super(header, buffer);
	}
	@Override
	public void setError() {
		// An error result carries no data, only the Error code, and wakes any caller blocked in
		// get().
		setAndNotify(new LatestDataResult(null, StoredDataResult.Code.Error));
	}
	@Override
	int thisId() {
		return 540016640;
	}
	@Override
	int thisSize() {
		// This request has no payload beyond the descriptor.
		return 0;
	}
	@Override
	void thisToBuffer(ByteBuffer buffer) {
	}
	@Override
	public String toString() {
		return "Latest " + getDescriptor();
	}
}
