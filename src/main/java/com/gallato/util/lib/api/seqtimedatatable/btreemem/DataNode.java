/*
 * Leaf of the in-memory B-tree: it keeps data items sorted by sequence and answers every lookup by
 * a linear scan. Inserting the sixth item splits the leaf in half and hands the parent one
 * LinkItem for each half. Time lookups walk the items in sequence order.
 */
package com.gallato.util.lib.api.seqtimedatatable.btreemem;

import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.seqtimedatatable.DataItem;

import java.util.ArrayList;
import java.util.List;

public class DataNode implements Node {
	protected static final int maxSize = 6;
	private final ArrayList<DataItem> items;

	public DataNode() {
		items = new ArrayList<DataItem>(maxSize);
	}

	public DataNode(List<DataItem> new_items) {
		items = new ArrayList<DataItem>(new_items);
	}

	public LinkItem createLinkItemFromThis() {
		long min_time = Long.MAX_VALUE;
		long max_time = Long.MIN_VALUE;
		for (DataItem item : items) {
			if (item.getTime() < min_time) {
				min_time = item.getTime();
			}
			if (item.getTime() > max_time) {
				max_time = item.getTime();
			}
		}
		// The lower sequence is taken from the first item, so this must only run on a non-empty
		// node; the times are the minimum and maximum over all items.
		return new LinkItem(items.get(0).getSequence(), min_time, max_time, this);
	}

	public Pair<LinkItem,LinkItem> insert(DataItem item) {
		int i;
		for (i = 0; i < items.size(); i++) {
			if (item.getSequence() <= items.get(i).getSequence()) {
				break;
			}
		}
		// Items with an already present sequence number are ignored
		if (i == items.size() || item.getSequence() < items.get(i).getSequence()) {
			items.add(i, item);
			if (items.size() == maxSize) {
				// Full: move the upper half into a new node and report both halves
				DataNode new_node = new DataNode(items.subList(maxSize/2, maxSize));
				for (i = maxSize / 2; i != 0; i--) {
					items.remove(items.size() - 1);
				}
				return Pair.make(createLinkItemFromThis(), new_node.createLinkItemFromThis());
			}
		}
		return null;
	}

	public List<DataItem> find(int sequence_first, int sequence_last, int max_items) {
		int i;
		for (i = 0; i < items.size(); i++) {
			if (items.get(i).getSequence() >= sequence_first) {
				break;
			}
		}
		int j;
		for (j = i; j < items.size(); j++) {
			if (j - i < max_items && items.get(j).getSequence() <= sequence_last) {
			} else {
				break;
			}
		}
		// Example: sequences 2,4,6,8 with find(3,7,10) give i=1, j=3 and the list 4,6; no match,
		// including the case max_items 0, returns null rather than an empty list.
		return (i == j) ? null : new ArrayList<DataItem>(items.subList(i, j));
	}

	public DataItem findFirst() {
		// Throws IndexOutOfBoundsException on an empty leaf, such as the root of a new or cleared
		// table.
		return items.get(0);
	}

	public DataItem findLast() {
		return items.get(items.size() - 1);
	}

	public DataItem findFirstNotBefore(long time) {
		for (DataItem item : items) {
			if (item.getTime() >= time) {
				return item;
			}
		}
		return null;
	}

	public DataItem findLastNotAfter(long time) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).getTime() <= time) {
				return items.get(i);
			}
		}
		return null;
	}

	public String toStringIndent(String indent) {
		return toString() + "\n";
	}

	public String toString() {
		String st = "DN[";
		for (int i = 0; i < items.size(); i++) {
			if (i != 0) {
				st += ",";
			}
			st += items.get(i);
		}
		st += "]";
		return st;
	}
}
