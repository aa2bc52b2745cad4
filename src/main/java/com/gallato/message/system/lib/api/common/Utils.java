/*
 * Formats a descriptive string for a record header, showing its id in decimal and its major and
 * minor numbers in hex.
 */
package com.gallato.message.system.lib.api.common;

import com.gallato.data.lib.api.IRecordHeader;

public class Utils {

	public static String getUnknownRecordMessage(IRecordHeader recordHeader) {
		return "Unknown message"
				+ ", DEC: " + recordHeader.getId()
				+ ", MAJOR NUMBER: " + toHex(recordHeader.getMajorNumber())
				+ ", MINOR NUMBER: " + toHex(recordHeader.getMinorNumber());
	}

	private static String toHex(int num) {
		// The result is lowercase, unpadded and unsigned, so 10 gives 0xa and -1 gives 0xffffffff.
		return "0x" + Integer.toHexString(num);
	}
}
