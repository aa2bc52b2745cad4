package com.gallato.util.lib.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An immutable set of longs, held as closed intervals in ascending order. Intervals that overlap
 * or touch are merged, so [1,3] and [4,6] are held as [1,6].
 */
public class LongIntervals {
	public static final LongIntervals empty = new LongIntervals(List.<LongInterval>of());

	/**
	 * Sorted by first, never overlapping or touching, and with no empty interval.
	 */
	private final List<LongInterval> intervals;

	private LongIntervals(List<LongInterval> intervals) {
		this.intervals = intervals;
	}

	/**
	 * Empty when first > last.
	 */
	public LongIntervals(long first, long last) {
		this(new LongInterval(first, last));
	}

	public LongIntervals(LongInterval interval) {
		this(interval.isEmpty() ? List.<LongInterval>of() : List.of(interval));
	}

	public static LongIntervals union(LongIntervals a, LongIntervals b) {
		List<LongInterval> all = new ArrayList<LongInterval>(a.intervals);
		all.addAll(b.intervals);
		// Sorting by first lets one pass merge each interval into the last one kept.
		all.sort(Comparator.comparingLong(LongInterval::getFirst));
		List<LongInterval> res = new ArrayList<LongInterval>();
		for (LongInterval i : all) {
			LongInterval tail = res.isEmpty() ? null : res.get(res.size() - 1);
			// Long.MAX_VALUE is tested first, so tail.getLast() + 1 cannot overflow.
			if (tail != null && (tail.getLast() == Long.MAX_VALUE || i.getFirst() <= tail.getLast() + 1)) {
				// Math.max keeps the tail when i lies inside it, as with [1,9] and [3,4].
				res.set(res.size() - 1, new LongInterval(tail.getFirst(), Math.max(tail.getLast(), i.getLast())));
			} else {
				res.add(i);
			}
		}
		return new LongIntervals(res);
	}

	/**
	 * The values of a that are not in b.
	 */
	public static LongIntervals subtract(LongIntervals a, LongIntervals b) {
		// Each cut is applied to all pieces left by the earlier cuts. Example: [1,10] minus [4,5]
		// gives [1,3] and [6,10].
		List<LongInterval> res = a.intervals;
		for (LongInterval cut : b.intervals) {
			List<LongInterval> next = new ArrayList<LongInterval>();
			for (LongInterval i : res) {
				// No overlap with the cut: the interval is kept whole.
				if (i.getLast() < cut.getFirst() || i.getFirst() > cut.getLast()) {
					next.add(i);
					continue;
				}
				// Each piece is only made when it is not empty, so the -1 and +1 cannot overflow.
				if (i.getFirst() < cut.getFirst()) {
					next.add(new LongInterval(i.getFirst(), cut.getFirst() - 1));
				}
				if (i.getLast() > cut.getLast()) {
					next.add(new LongInterval(cut.getLast() + 1, i.getLast()));
				}
			}
			res = next;
		}
		return new LongIntervals(res);
	}

	public static LongIntervals intersection(LongIntervals a, LongIntervals b) {
		// a minus (a minus b) leaves exactly the values in both. Example: [1,10] and [5,20] give
		// [5,10].
		return subtract(a, subtract(a, b));
	}

	public boolean isEmpty() {
		return intervals.isEmpty();
	}

	/**
	 * The number of intervals.
	 */
	public int count() {
		return intervals.size();
	}

	/**
	 * The lowest interval; fails when empty.
	 */
	public LongInterval peekHead() {
		return intervals.get(0);
	}

	/**
	 * The highest interval; fails when empty.
	 */
	public LongInterval peekTail() {
		return intervals.get(intervals.size() - 1);
	}

	/**
	 * The interval that holds the value, or null.
	 */
	public LongInterval enclosing(long v) {
		// Returns the first match, which is the only one, since intervals never overlap.
		for (LongInterval i : intervals) {
			if (i.getFirst() <= v && v <= i.getLast()) {
				return i;
			}
		}
		return null;
	}

	public boolean contains(long v) {
		return enclosing(v) != null;
	}

	public String toString() {
		return intervals.toString();
	}
}
