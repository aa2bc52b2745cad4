/*
 * Wraps an amount of time in a unit; comparison and conversion go through milliseconds.
 */
package com.gallato.util.lib.api;

/**
 * An immutable length of time: an amount in a unit.
 */
public class Duration implements Comparable<Duration> {

	public enum Unit {
		/**
		 * Length of one unit in ms; 2 MINUTES is 2 * 60000 = 120000 ms.
		 */
		MILLISECONDS(1L), SECONDS(1000L), MINUTES(60000L);

		private final long millis;

		Unit(long millis) {
			this.millis = millis;
		}
	}

	private final long amount;
	private final Unit unit;

	public Duration(long amount, Unit unit) {
		this.amount = amount;
		this.unit = unit;
	}

	public long inMillis() {
		return amount * unit.millis;
	}

	public int compareTo(Duration that) {
		// 60 SECONDS and 1 MINUTES compare as equal.
		return Long.compare(inMillis(), that.inMillis());
	}

	public String toString() {
		return amount + " " + unit.name().toLowerCase();
	}
}
