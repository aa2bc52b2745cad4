/*
 * Tests PriorityQueue with items that extend PriorityQueueObject and order by a mutable priority
 * field. After priorities change in place and changed is called, and after items are removed,
 * polling must give priorities in ascending order. Polling an empty queue throws
 * IndexOutOfBoundsException.
 */
package com.gallato.util.lib.api.priorityqueue;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PriorityQueueTest {

	static class Item extends PriorityQueueObject<Item> {
		int priority;

		Item(int priority) {
			this.priority = priority;
		}

		public int compareTo(Item that) {
			return Integer.compare(priority, that.priority);
		}
	}

	@Test
	void pollsInPriorityOrderAfterChangesAndRemovals() {
		PriorityQueue<Item> queue = new PriorityQueue<Item>();
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < 50; i++) {
			// 17 and 50 share no factor, so (i * 17) % 50 for i from 0 to 49 gives each of 0..49
			// once, in scrambled order.
			Item item = new Item((i * 17) % 50);
			items.add(item);
			queue.add(item);
		}
		// Priorities 0..49; 10 becomes -1 (first), 20 becomes 100 (last), 30 and 31 leave.
		Item first = items.stream().filter(x -> x.priority == 10).findFirst().get();
		Item last = items.stream().filter(x -> x.priority == 20).findFirst().get();
		first.priority = -1;
		// The field is changed first and then changed is called, so the queue reorders an item
		// whose priority is already new.
		queue.changed(first);
		last.priority = 100;
		queue.changed(last);
		items.stream().filter(x -> x.priority == 30 || x.priority == 31).forEach(queue::remove);
		// The priority-30 item is removed a second time; the size check below shows that removing
		// an item no longer queued changes nothing.
		queue.remove(items.stream().filter(x -> x.priority == 30).findFirst().get());
		// 50 items less the two removed.
		assertEquals(48, queue.size());
		assertSame(first, queue.peek());
		List<Integer> order = new ArrayList<Integer>();
		while (!queue.isEmpty()) {
			order.add(queue.poll().priority);
		}
		List<Integer> expected = new ArrayList<Integer>(List.of(-1));
		for (int p = 0; p < 50; p++) {
			if (p != 10 && p != 20 && p != 30 && p != 31) {
				expected.add(p);
			}
		}
		expected.add(100);
		assertEquals(expected, order);
	}

	@Test
	void emptyQueueThrows() {
		assertThrows(IndexOutOfBoundsException.class, () -> new PriorityQueue<Item>().poll());
	}
}
