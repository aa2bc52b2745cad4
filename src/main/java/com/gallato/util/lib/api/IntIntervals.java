package com.gallato.util.lib.api;

/**
 * An immutable set of ints, held as closed intervals in ascending order; see LongIntervals.
 */
public class IntIntervals {
	public static final IntIntervals empty = new IntIntervals(LongIntervals.empty);

	/**
	 * Built only from int bounds; union, subtract and intersection never go beyond them, so the
	 * casts in toInt are exact.
	 */
	private final LongIntervals intervals;

	private IntIntervals(LongIntervals intervals) {
		this.intervals = intervals;
	}

	/**
	 * Empty when first > last.
	 */
	public IntIntervals(int first, int last) {
		this(new LongIntervals(first, last));
	}

	public IntIntervals(IntInterval interval) {
		this(new LongIntervals(interval.interval));
	}

	public static IntIntervals union(IntIntervals a, IntIntervals b) {
		return new IntIntervals(LongIntervals.union(a.intervals, b.intervals));
	}

	/**
	 * The values of a that are not in b.
	 */
	public static IntIntervals subtract(IntIntervals a, IntIntervals b) {
		return new IntIntervals(LongIntervals.subtract(a.intervals, b.intervals));
	}

	public static IntIntervals intersection(IntIntervals a, IntIntervals b) {
		return new IntIntervals(LongIntervals.intersection(a.intervals, b.intervals));
	}

	public boolean isEmpty() {
		return intervals.isEmpty();
	}

	/**
	 * The number of intervals.
	 */
	public int count() {
		// Example: {[1,3],[7,9]} gives 2, not the 6 values it holds.
		return intervals.count();
	}

	/**
	 * The lowest interval; fails when empty.
	 */
	public IntInterval peekHead() {
		return toInt(intervals.peekHead());
	}

	/**
	 * The interval that holds the value, or null.
	 */
	public IntInterval enclosing(int v) {
		// Example: in {[1,3],[7,9]}, enclosing(8) is [7,9] and enclosing(5) is null.
		return toInt(intervals.enclosing(v));
	}

	private static IntInterval toInt(LongInterval i) {
		return i == null ? null : new IntInterval((int) i.getFirst(), (int) i.getLast());
	}

	public String toString() {
		return intervals.toString();
	}
}
