/*
 * Checks IntIntervals and LongIntervals as sets of closed intervals: union merges overlapping and
 * touching intervals, subtract and intersection cut at inclusive bounds, and long intervals work
 * up to both ends of the long range.
 */
package com.gallato.util.lib.api;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class IntervalsTest {

	/**
	 * Takes bounds in first, last pairs and builds the set by union, starting from the empty set.
	 */
	private static IntIntervals ints(int... bounds) {
		IntIntervals res = IntIntervals.empty;
		for (int i = 0; i < bounds.length; i += 2) {
			res = IntIntervals.union(res, new IntIntervals(bounds[i], bounds[i + 1]));
		}
		return res;
	}

	@Test
	void unionMergesOverlappingAndTouchingIntervals() {
		// [1,5] and [6,9] touch and merge into [1,9]; [20,30] and [25,40] overlap into [20,40];
		// [50,50] stays alone.
		IntIntervals u = ints(20, 30, 1, 5, 6, 9, 25, 40, 50, 50);
		assertEquals("[[1,9], [20,40], [50,50]]", u.toString());
		assertEquals(3, u.count());
		assertEquals(new IntInterval(1, 9), u.peekHead());
		assertEquals(new IntInterval(20, 40), u.enclosing(40));
		assertNull(u.enclosing(45));
		// A first bound above the last gives an empty set.
		assertTrue(new IntIntervals(5, 4).isEmpty());
		assertTrue(new IntIntervals(new IntInterval(1, 0)).isEmpty());
	}

	@Test
	void subtractAndIntersectionCutClosedBounds() {
		IntIntervals a = ints(1, 10, 20, 30);
		assertEquals("[[1,4], [8,10], [20,30]]", IntIntervals.subtract(a, ints(5, 7)).toString());
		// Both bounds are inclusive, so removing [10,20] takes 10 from the first interval and 20
		// from the second.
		assertEquals("[[1,9], [21,30]]", IntIntervals.subtract(a, ints(10, 20)).toString());
		assertTrue(IntIntervals.subtract(a, ints(0, 40)).isEmpty());
		assertEquals("[[5,10], [20,22]]", IntIntervals.intersection(a, ints(5, 22)).toString());
		assertTrue(IntIntervals.intersection(a, ints(11, 19)).isEmpty());
	}

	@Test
	void longIntervalsReachTheEndsOfTheRange() {
		// The two halves touch at -1 and 0, so the union is the whole long range.
		LongIntervals all = LongIntervals.union(new LongIntervals(0, Long.MAX_VALUE), new LongIntervals(Long.MIN_VALUE, -1));
		assertEquals(new LongInterval(Long.MIN_VALUE, Long.MAX_VALUE), all.peekHead());
		LongIntervals cut = LongIntervals.subtract(all, new LongIntervals(100, 200));
		assertEquals(Long.MAX_VALUE, cut.peekTail().getLast());
		// After the cut, the head interval is [Long.MIN_VALUE, 99] and the tail is [201,
		// Long.MAX_VALUE].
		assertEquals(99, cut.peekHead().getLast());
		assertTrue(cut.contains(Long.MIN_VALUE) && cut.contains(201) && !cut.contains(150));
		assertTrue(LongIntervals.subtract(cut, new LongIntervals(Long.MIN_VALUE, Long.MAX_VALUE)).isEmpty());
	}
}
