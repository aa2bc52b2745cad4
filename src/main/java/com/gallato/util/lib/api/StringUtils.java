package com.gallato.util.lib.api;

import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtils {

	/**
	 * The items' toString() joined by the separator.
	 */
	public static String merge(Collection<?> items, String separator) {
		// Null items become "null"; an empty collection gives an empty string.
		return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}

	/**
	 * The text padded with spaces to the width; longer text is kept whole.
	 */
	public static String rightPad(String s, int width) {
		// Example: rightPad("ab", 4) gives "ab  "; a null text is padded as "null".
		return String.format("%-" + width + "s", s);
	}
}
