/*
 * Int interval that keeps its bounds in a LongInterval and narrows them back to int on read, so
 * emptiness, equality, hash and text all come from the wrapped value.
 */
package com.gallato.util.lib.api;

/**
 * The closed interval [first, last] of ints; empty when first > last.
 */
public class IntInterval {
	/**
	 * Package-private so IntIntervals can reuse the wrapped interval directly.
	 */
	final LongInterval interval;

	public IntInterval(int first, int last) {
		this.interval = new LongInterval(first, last);
	}

	public int getFirst() {
		return (int) interval.getFirst();
	}

	public int getLast() {
		return (int) interval.getLast();
	}

	public boolean isEmpty() {
		return interval.isEmpty();
	}

	public boolean equals(Object other) {
		return other instanceof IntInterval && ((IntInterval) other).interval.equals(interval);
	}

	public int hashCode() {
		return interval.hashCode();
	}

	public String toString() {
		return interval.toString();
	}
}
