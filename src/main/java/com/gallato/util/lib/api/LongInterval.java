/*
 * Value class for a closed long range. Two intervals are equal only when both bounds match, so
 * different empty intervals such as [2,1] and [5,0] are not equal.
 */
package com.gallato.util.lib.api;

/**
 * The closed interval [first, last]; empty when first > last.
 */
public class LongInterval {
	private final long first;
	private final long last;

	public LongInterval(long first, long last) {
		this.first = first;
		this.last = last;
	}

	public long getFirst() {
		return first;
	}

	public long getLast() {
		return last;
	}

	public boolean isEmpty() {
		// A single point such as [3,3] is not empty.
		return first > last;
	}

	public boolean equals(Object other) {
		return other instanceof LongInterval && ((LongInterval) other).first == first && ((LongInterval) other).last == last;
	}

	public int hashCode() {
		return 31 * Long.hashCode(first) + Long.hashCode(last);
	}

	public String toString() {
		return "[" + first + "," + last + "]";
	}
}
