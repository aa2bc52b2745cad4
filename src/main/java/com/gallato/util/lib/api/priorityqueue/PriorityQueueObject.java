package com.gallato.util.lib.api.priorityqueue;

/**
 * Base class for items stored in a PriorityQueue; keeps the item's index in the heap
 * (-1 when the item is not in a queue).
 */
public abstract class PriorityQueueObject<T> implements Comparable<T> {
	/**
	 * -1 means the item is not in any queue; PriorityQueue.remove relies on this.
	 */
	private int index = -1;
	protected int getPriorityQueueIndex() {
		return index;
	}
	protected void setPriorityQueueIndex(int index) {
		this.index = index;
	}
}
