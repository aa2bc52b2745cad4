package com.gallato.data.lib.api.device;

import com.gallato.data.lib.api.GallaToProtocol;

import java.nio.ByteBuffer;

/**
 * Device's connection to the device handler was lost.
 */
public class DeviceDisconnectMessage extends DeviceMessage {

	public DeviceDisconnectMessage(ByteBuffer buffer) {
		// Same body as any DeviceMessage: the msn, then the device id.
		super(GallaToProtocol.Major.DISCONNECT, buffer);
	}

}
