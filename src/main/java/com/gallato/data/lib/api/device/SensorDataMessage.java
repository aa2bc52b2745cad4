package com.gallato.data.lib.api.device;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.protocol.BytesRecord;

import java.nio.ByteBuffer;

/**
 * Sensor data of a device; the body, all of the buffer's remaining bytes, is passed on as it is.
 */
public class SensorDataMessage extends BytesRecord {

	public SensorDataMessage(ByteBuffer buffer) {
		// Takes every remaining byte, so the buffer must end at this body.
		super(GallaToProtocol.Major.SENSOR_DATA, buffer, buffer.remaining());
	}

}
