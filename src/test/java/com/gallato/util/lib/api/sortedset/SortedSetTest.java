/*
 * Runs one ordering check on both ISortedSet implementations and checks that the B-tree set takes
 * adds from several threads. getFloor gives an IDoubleIterator on the greatest element not above
 * the key. Its get returns null on the head past either end, so every loop here stops on null.
 */
package com.gallato.util.lib.api.sortedset;

import com.gallato.util.lib.api.sortedset.btree.SortedSetBTree;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

class SortedSetTest {

	private static final List<Integer> evens = IntStream.range(0, 1000).map(i -> 2 * i).boxed().collect(Collectors.toList());

	/**
	 * Adds the even numbers 0..1998 out of order, each twice, then walks the set both ways.
	 */
	private static void keepsOrder(ISortedSet<Integer> set) {
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < 1000; i++) {
				// 389 and 1000 share no factor, so i*389 mod 1000 visits each of 0..999 once in
				// scrambled order (0, 389, 778, 167, ...). Doubled, these are the evens. The
				// second round adds only duplicates, which must not show up twice.
				set.add(2 * ((i * 389) % 1000));
			}
		}
		IDoubleIterator<Integer> it = set.getFloor(0);
		List<Integer> forward = new ArrayList<Integer>();
		for (; it.get() != null; it.next()) {
			forward.add(it.get());
		}
		assertEquals(evens, forward);
		// Past the end is the head; one more step wraps to the start.
		it.next();
		assertEquals(0, it.get());
		it = set.getFloor(5000);
		List<Integer> backward = new ArrayList<Integer>();
		for (; it.get() != null; it.prev()) {
			backward.add(0, it.get());
		}
		assertEquals(evens, backward);
		// 777 is absent, so the floor is the next lower even, 776; -1 is below every element, so
		// the iterator sits on the head.
		assertEquals(776, set.getFloor(777).get());
		assertNull(set.getFloor(-1).get());
	}

	@Test
	void simpleSetKeepsOrder() {
		keepsOrder(new SortedSetSimple<Integer>(Comparator.naturalOrder()));
	}

	@Test
	void btreeSetKeepsOrder() {
		keepsOrder(new SortedSetBTree<Integer>(Comparator.naturalOrder()));
	}

	@Test
	void btreeSetTakesConcurrentAdds() throws Exception {
		ISortedSet<Integer> set = new SortedSetBTree<Integer>(Comparator.naturalOrder());
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			int offset = t;
			threads[t] = new Thread(() -> {
				// Thread t adds t, t+4, t+8 and so on, so the four threads together add each of
				// 0..1999 exactly once, interleaved.
				for (int i = offset; i < 2000; i += threads.length) {
					set.add(i);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		IDoubleIterator<Integer> it = set.getFloor(0);
		for (int i = 0; i < 2000; i++, it.next()) {
			assertEquals(i, it.get());
		}
		assertNull(it.get());
	}

	@Test
	void simpleSetRefusesNull() {
		// add must reject a null element with NullPointerException rather than store it.
		assertThrows(NullPointerException.class, () -> new SortedSetSimple<Integer>(Comparator.naturalOrder()).add(null));
	}
}
