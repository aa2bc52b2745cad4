/*
 * Reply carrying latest data: a 2-byte result code followed by any number of length-prefixed byte
 * blocks. readData walks the blocks until the record size is used up, and thisSize and
 * thisToBuffer produce the same layout for sending.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.asio.lib.api.protocol.ProtocolException;
import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.dataserver.StoredDataResult;
import com.gallato.data.lib.api.dataserver.latest.DataLatestBytes;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;

public class PutLatestData extends PutBase<LatestDataResult> {
	public PutLatestData(int callbackId, LatestDataResult data) {
		super(callbackId, data);
	}
	public PutLatestData(IRecordHeader header, ByteBuffer buffer) {
		super(header, readData(header, buffer));
	}
	private static LatestDataResult readData(IRecordHeader header, ByteBuffer buffer) {
		StoredDataResult.Code code = StoredDataResult.Code.fromBuffer(buffer);
		// Bytes left after the 2-byte code; each block then uses 4 length bytes plus its own
		// length.
		int size = header.getRecordSize() - 2;
		Collection<DataLatestBytes> data = new LinkedList<>();
		while (size > 0) {
			int len = buffer.getInt();
			data.add(new DataLatestBytes(buffer, len));
			size -= 4 + len;
		}
		// A block that runs past the record size leaves size negative; for example, 10 bytes left
		// and a 12-byte block give 10 - 16 = -6, which is a protocol error.
		if (size < 0) {
			throw new ProtocolException("PutLatestData");
		}
		return new LatestDataResult(data, code);
	}
	@Override
	protected int thisId() {
		return 543162368;
	}
	@Override
	protected int thisSize() {
		int s = 2;
		for (DataLatestBytes d : getData().data) s += 4 + d.size();
		return s;
	}
	@Override
	protected void thisToBuffer(ByteBuffer buffer) {
		LatestDataResult ldr = getData();
		ldr.code.toBuffer(buffer);
		for (DataLatestBytes d : ldr.data) {
			buffer.putInt(d.size());
			d.to_buffer(buffer);
		}
	}
}
