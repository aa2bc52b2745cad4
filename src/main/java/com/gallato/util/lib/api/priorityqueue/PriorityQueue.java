package com.gallato.util.lib.api.priorityqueue;

import java.util.ArrayList;

/**
 * A priority queue where all the items know their location in the queue.
 * Uses a binary heap.
 */
public class PriorityQueue<T extends PriorityQueueObject<T>> {
	/**
	 * Binary heap in array order: the children of index k sit at 2k+1 and 2k+2, and no child
	 * compares less than its parent.
	 */
	private ArrayList<T> items = new ArrayList<T>();

	/**
	 * Every write goes through here so each item's stored index always matches its slot.
	 */
	private void set(int k, T x) {
		items.set(k, x);
		x.setPriorityQueueIndex(k);
	}
	
	/** Adds a new item */
	public void add(T x) {
		// siftUp reads the index from the item, so it is set before the item is appended.
		x.setPriorityQueueIndex(items.size());
		items.add(x);
		siftUp(x);
	}

	/** Call this every time the priority of an item changes */
	public void changed(T x) {
		// An item only moves one way; if siftUp left it in place, it may still need to sink.
		int k = x.getPriorityQueueIndex();
		siftUp(x);
		if (x.getPriorityQueueIndex() == k)
			siftDown(x);
	}

	/** Removes an item. This function does nothing if x doesn't exist in the queue. */
	public void remove(T x) {
		int k = x.getPriorityQueueIndex();
		if(k < 0) {
			return;
		}
		// Marking the item -1 first makes a second remove of the same item a no-op.
		x.setPriorityQueueIndex(-1);
		T y = items.remove(items.size() - 1);
		// When the removed item was the last slot, nothing is left to refill.
		if(k < items.size()) {
			// Move y to the removed location
			set(k, y);
			// Make sure y is at the correct position in the heap
			changed(y);
		}
	}

	/** Returns the minimum item */
	public T peek() {
		// Throws IndexOutOfBoundsException when the queue is empty; poll does the same.
		return items.get(0);
	}

	/** Removes the minimum item */
	public T poll() {
		T x = items.get(0);
		x.setPriorityQueueIndex(-1);
		T y = items.remove(items.size() - 1);
		if (!items.isEmpty()) {
			set(0, y);
			siftDown(y);
		}
		return x;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
	
	public int size() {
		return items.size();
	}

	private void siftUp(T x) {
		int k = x.getPriorityQueueIndex();
		while (k > 0) {
			// Parent index, e.g. children 5 and 6 both have parent 2.
			int up = (k - 1) / 2;
			T y = items.get(up);
			// Stopping on equal priority avoids needless moves and keeps equal items in place.
			if (x.compareTo(y) >= 0)
				break;
			set(k, y);
			k = up;
		}
		set(k, x);
	}

	private void siftDown(T x) {
		int k = x.getPriorityQueueIndex();
		while (2 * k + 1 < items.size()) {
			int left = 2 * k + 1;
			int right = left + 1;
			int smallest = left;
			T first = items.get(left);
			if (right < items.size()) {
				T second = items.get(right);
				if (first.compareTo(second) > 0) {
					smallest = right;
					first = second;
				}
			}
			if (x.compareTo(first) <= 0)
				break;
			set(k, first);
			k = smallest;
		}
		set(k, x);
	}
}
