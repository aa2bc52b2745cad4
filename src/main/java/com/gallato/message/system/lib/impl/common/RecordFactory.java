/*
 * Turns a record header and its payload buffer into a concrete record object. A caller-supplied
 * factory gets the first try. If that factory is absent or returns null, the id is matched against
 * the built-in record types, with a masked check for handle-with-data ids ahead of the exact
 * switch. An id that nothing recognises is logged and yields null, which callers must handle.
 */
package com.gallato.message.system.lib.impl.common;

import com.gallato.data.lib.api.GallaToProtocol;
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

public class RecordFactory {

	private static final Logger LOGGER = Logger.getLogger(RecordFactory.class);

	/**
	 * May be null, in which case only the built-in types are decoded.
	 */
	private final IRecordFactory recordFactory;

	public RecordFactory(IRecordFactory factory) {
		this.recordFactory = factory;
	}

	public IRecord getRecord(RecordInfo recordInfo, ByteBuffer data) {
		// if there is a custom implementation of RecordFactory
		if (this.recordFactory != null) {
			// Because the custom factory is asked first, it can take over any built-in id. A null
			// result falls through to the built-in decoding instead of ending the lookup.
			final IRecord result = this.recordFactory.readRecord(recordInfo, data);
			if (result != null) {
				// the RecordFactory implementation has been able to instantiate the record
				return result;
			}
		}

		// any id whose upper 16 bits match the handle-with-data id
		if ((recordInfo.getId() & ~GallaToProtocol.Type.Mask) == GallaToProtocol.Major.HandleWithData) {
			// Runs before the switch, so every id that differs from the handle-with-data id only
			// in the Type.Mask bits is decoded here rather than by an exact case.
			return new HandleWithData(recordInfo, data);
		}

		// Exact ids only. The constructors differ in what they need: some take the whole header
		// along with the buffer, Message takes only the record size from it, and the rest read the
		// buffer alone.
		switch (recordInfo.getId()) {

		case GallaToProtocol.Major.Empty:
			return new EmptyRecord(data);

		case GallaToProtocol.Major.SignIn:
			return new SignIn(recordInfo, data);

		case GallaToProtocol.Major.PING_REQUEST:
			return new PingRequest(recordInfo, data);

		case GallaToProtocol.Major.PING_REPLY:
			return new PingReply(recordInfo, data);

		case GallaToProtocol.Major.Ack:
			return new Ack(data);

		case GallaToProtocol.Major.RequesPermission:
			return new RequestPermission(recordInfo, data);

		case GallaToProtocol.Major.RequesPermissionReply:
			return new RequestPermissionReply(recordInfo, data);

		case GallaToProtocol.Major.LIVE_DATA_REQUEST:
			return new LiveDataRequest(data);

		case GallaToProtocol.Major.DEVICES_PER_SERVER:
			return new DevicesPerServerMessage(data);

		case GallaToProtocol.Major.Message:
			return new Message(recordInfo.getRecordSize(), data);

		case GallaToProtocol.Major.LOGON:
			return new DeviceLogonMessage(data);

		case GallaToProtocol.Major.DISCONNECT:
			return new DeviceDisconnectMessage(data);

		case GallaToProtocol.Major.LOGOFF:
			return new DeviceLogOffMessage(data);

		case GallaToProtocol.Major.POSITION:
			return new PositionMessage(data);

		case GallaToProtocol.Major.UTCTime:
			return new UTCTime(recordInfo, data);

		case GallaToProtocol.Major.HandleAlias:
			return new HandleAlias(data);

		case GallaToProtocol.Major.HandleWithData:
			return new HandleWithData(recordInfo, data);

		case GallaToProtocol.Major.POSITION_MULTIPLE:
			return new MultiplePositionMessage(data);

		case GallaToProtocol.Major.SENSOR_DATA:
			return new SensorDataMessage(data);

		}

		// there is no record associated to this recordInfo
		LOGGER.error(Utils.getUnknownRecordMessage(recordInfo));
		// Returning null instead of throwing leaves the handling of an unknown record to the
		// caller.
		return null;
	}

}
