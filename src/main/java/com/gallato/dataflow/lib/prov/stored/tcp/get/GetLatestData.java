/*
 * Request for the latest stored data of one type descriptor; it adds nothing after the descriptor
 * GetBase writes, so its payload is empty. The sender builds it with a callback that gets the
 * reply or an error, while the receiver decodes it from a header and buffer.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.get;

import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.dataserver.StoredDataResult;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.provider.ILatestDataCallback;

import java.nio.ByteBuffer;

public class GetLatestData extends GetBase<LatestDataResult> {
	private final ILatestDataCallback callback;
	public GetLatestData(TypeDescriptor descriptor, ILatestDataCallback callback) {
		super(descriptor);
		this.callback = callback;
	}
	public GetLatestData(IRecordHeader header, ByteBuffer buffer) {
		super(header, buffer);
		// A decoded request has no callback, so only the sending side may call setAndNotify or
		// setError.
		callback = null;
	}
	@Override
	void setAndNotify(LatestDataResult data) {
		callback.setLatestData(data);
	}
	@Override
	public void setError() {
		// An error result carries no data, only the Error code.
		setAndNotify(new LatestDataResult(null, StoredDataResult.Code.Error));
	}
	@Override
	int thisId() {
		return 540016640;
	}
	@Override
	int thisSize() {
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
