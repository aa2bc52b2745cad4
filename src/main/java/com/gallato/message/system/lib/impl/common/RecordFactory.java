package com.gallato.message.system.lib.impl.common;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.data.lib.api.dataserver.HandleAlias;
import com.gallato.data.lib.api.dataserver.HandleWithData;
import com.gallato.data.lib.api.dataserver.LiveDataRequest;
import com.gallato.data.lib.api.device.DeviceDisconnectMessage;
import com.gallato.data.lib.api.device.DeviceLogOffMessage;
import com.gallato.data.lib.api.device.DeviceLogonMessage;
import com.gallato.data.lib.api.device.DevicesPerServerMessage;
import com.gallato.data.lib.api.device.Message;
import com.gallato.data.lib.api.device.MultiplePositionMessage;
import com.gallato.data.lib.api.device.PositionMessage;
import com.gallato.data.lib.api.device.SensorDataMessage;
import com.gallato.data.lib.api.protocol.Ack;
import com.gallato.data.lib.api.protocol.EmptyRecord;
import com.gallato.data.lib.api.protocol.PingReply;
import com.gallato.data.lib.api.protocol.PingRequest;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.data.lib.api.protocol.RequestPermission;
import com.gallato.data.lib.api.protocol.RequestPermissionReply;
import com.gallato.data.lib.api.protocol.SignIn;
import com.gallato.data.lib.api.protocol.UTCTime;
import com.gallato.message.system.lib.api.common.Utils;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.ByteBuffer;

/**
 * Maps a record ID to its concrete record type, reading the payload from the given buffer.
 */
public class RecordFactory {

	private static final Logger LOGGER = Logger.getLogger(RecordFactory.class);

	private final IRecordFactory recordFactory;

	public RecordFactory(IRecordFactory factory) {
		this.recordFactory = factory;
	}

	/**
	 * A custom factory, if present, is tried first; a null result from it falls back to the
	 * built-in IDs below.
	 */
	public IRecord getRecord(RecordInfo recordInfo, ByteBuffer data) {
		// if there is a custom implementation of RecordFactory
		if (this.recordFactory != null) {
			final IRecord result = this.recordFactory.readRecord(recordInfo, data);
			if (result != null) {
				// the RecordFactory implementation has been able to instantiate the record
				return result;
			}
		}

		// any id whose upper 16 bits match the handle-with-data id
		if ((recordInfo.getId() & ~0xffff) == 301989888) {
			return new HandleWithData(recordInfo, data);
		}

		switch (recordInfo.getId()) {

		case 0:
			return new EmptyRecord(data);

		case 16777216:
			return new SignIn(recordInfo, data);

		case 167772160:
			return new PingRequest(recordInfo, data);

		case 184549376:
			return new PingReply(recordInfo, data);

		case 117440512:
			return new Ack(data);

		case 201326592:
			return new RequestPermission(recordInfo, data);

		case 218103808:
			return new RequestPermissionReply(recordInfo, data);

		case 554696704:
			return new LiveDataRequest(data);

		case 1342177280:
			return new DevicesPerServerMessage(data);

		case 822083584:
			// Message is the only type here that also takes the record size from recordInfo.
			return new Message(recordInfo.getRecordSize(), data);

		case 805306372:
			return new DeviceLogonMessage(data);

		case 805306370:
			return new DeviceDisconnectMessage(data);

		case 805306371:
			return new DeviceLogOffMessage(data);

		case 805306373:
			return new PositionMessage(data);

		case 100663296:
			return new UTCTime(recordInfo, data);

		case 50331648:
			return new HandleAlias(data);

		case 301989888:
			return new HandleWithData(recordInfo, data);

		case 805306374:
			return new MultiplePositionMessage(data);

		case 1073741824:
			return new SensorDataMessage(data);

		}

		// there is no record associated to this recordInfo
		LOGGER.error(Utils.getUnknownRecordMessage(recordInfo));
		// Unknown IDs are logged and yield null, so callers must handle a null record.
		return null;
	}

}
