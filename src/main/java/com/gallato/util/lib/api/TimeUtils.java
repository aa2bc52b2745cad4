package com.gallato.util.lib.api;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Times are milliseconds since 1970-01-01 UTC.
 */
public class TimeUtils {

	/**
	 * A "to" bound later than any time.
	 */
	public static final long futureTime = Long.MAX_VALUE;

	/**
	 * Fixed to UTC, so the output does not depend on the machine's time zone; the formatter is
	 * immutable and shared.
	 */
	private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

	public static long getUTCTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Example: 0 gives 1970-01-01 00:00:00.000.
	 */
	public static String formatDate(long time) {
		return dateFormat.format(Instant.ofEpochMilli(time));
	}
}
