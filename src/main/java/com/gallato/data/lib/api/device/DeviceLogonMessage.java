package com.gallato.data.lib.api.device;

import com.gallato.data.lib.api.GallaToProtocol;

import java.nio.ByteBuffer;

/**
 * Device logged on to the device handler.
 */
public class DeviceLogonMessage extends DeviceMessage {

	public DeviceLogonMessage(ByteBuffer buffer) {
		// The LOGON id is fixed here; DeviceMessage reads the body.
		super(GallaToProtocol.Major.LOGON, buffer);
	}

}
