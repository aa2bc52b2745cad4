package com.gallato.util.lib.api;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

public class Comparators {

	/**
	 * Equal when both are null or a.equals(b).
	 */
	public static boolean equalObjects(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * Orders null before any UUID.
	 */
	public static int compareUUIDs(UUID a, UUID b) {
		// Example: compareUUIDs(null, u) is negative, and two nulls compare as equal.
		return Objects.compare(a, b, Comparator.nullsFirst(Comparator.<UUID>naturalOrder()));
	}
}
