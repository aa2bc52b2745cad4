/*
 * Interior node of the in-memory B-tree: it holds LinkItems sorted by lower sequence, each
 * pointing to a child and carrying the time span of the items beneath it. Inserts and sequence
 * lookups go to the child whose range covers the sequence, and time lookups use the spans to pick
 * a child. When a child splits, its LinkItem is replaced by two. Once this node reaches six
 * entries, it splits the same way and reports both halves upward.
 */
package com.gallato.util.lib.api.seqtimedatatable.btreemem;

import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.seqtimedatatable.DataItem;

import java.util.ArrayList;
import java.util.List;

public class LinkNode implements Node {
	protected static final int  maxSize = 6;
	private final ArrayList<LinkItem> items;

	public LinkNode(LinkItem li1, LinkItem li2) {
		// Used for a new root after a split, so it starts with exactly two children.
		items = new ArrayList<LinkItem>(maxSize / 2);
		items.add(li1);
		items.add(li2);
	}

	public LinkNode(List<LinkItem> new_items) {
		items = new ArrayList<LinkItem>(new_items);
	}

	public LinkItem createLinkItemFromThis() {
		long min_time = Long.MAX_VALUE;
		long max_time = Long.MIN_VALUE;
		for (LinkItem item : items) {
			if (item.getMinTime() < min_time) {
				min_time = item.getMinTime();
			}
			if (item.getMaxTime() > max_time) {
				max_time = item.getMaxTime();
			}
		}
		return new LinkItem(items.get(0).getLowerSequence(), min_time, max_time, this);
	}

	public Pair<LinkItem,LinkItem> insert(DataItem item) {
		int i;
		// Picks the last child whose lower sequence is not above the item's sequence; child 0's
		// lower sequence is never compared, so smaller sequences also go there. Example: lower
		// sequences 1,4,7 and sequence 5 give i=1.
		for (i = 0; i + 1 < items.size(); i++) {
			if (item.getSequence() < items.get(i + 1).getLowerSequence()) {
				break;
			}
		}
		LinkItem insert_item = items.get(i);
		Pair<LinkItem,LinkItem> new_items = insert_item.getNode().insert(item);
		if (new_items != null) {
			// The child was split: replace its link by the links of both halves
			items.set(i, new_items.first());
			items.add(i + 1, new_items.second());
			if (items.size() == maxSize) {
				LinkNode split_node = new LinkNode(items.subList(maxSize / 2, maxSize));
				for (i = maxSize / 2; i != 0; i--) {
					items.remove(items.size() - 1);
				}
				return Pair.make(createLinkItemFromThis(), split_node.createLinkItemFromThis());
			}
		} else {
			// Without a split the child's LinkItem is kept, so its time span is widened here to
			// cover the new item; after a split, the fresh LinkItems already carry spans computed
			// from their items.
			if (item.getTime() < insert_item.getMinTime()) {
				insert_item.setMinTime(item.getTime());
			}
			if (item.getTime() > insert_item.getMaxTime()) {
				insert_item.setMaxTime(item.getTime());
			}
		}
		return null;
	}

	public List<DataItem> find(int sequence_first, int sequence_last, int max_items) {
		int i;
		for (i = 0; i + 1 < items.size(); i++) {
			if (sequence_first < items.get(i + 1).getLowerSequence()) {
				break;
			}
		}
		List<DataItem> ret = null;
		// If the starting child has nothing from sequence_first onward, the following children are
		// tried in turn; the result is the first non-null list, so it holds items from one leaf at
		// most.
		do {
			ret = items.get(i).getNode().find(sequence_first, sequence_last, max_items);
			if (ret != null) {
				return ret;
			}
			i++;
		} while (i < items.size());
		return ret;
	}

	public DataItem findFirst() {
		return items.get(0).getNode().findFirst();
	}

	public DataItem findLast() {
		return items.get(items.size() - 1).getNode().findLast();
	}

	public DataItem findFirstNotBefore(long time) {
		for (LinkItem item : items) {
			// The first child, in sequence order, with an item not before the time is searched; a
			// time before or between children's spans goes to the next child after it.
			if (time <= item.getMaxTime()) {
				return item.getNode().findFirstNotBefore(time);
			}
		}
		return null;
	}

	public DataItem findLastNotAfter(long time) {
		for (int i = items.size() - 1; i >= 0; i--) {
			LinkItem item = items.get(i);
			// Scans children from the highest sequence down and descends into the first whose
			// minimum time is not after the given time.
			if (time >= item.getMinTime()) {
				return item.getNode().findLastNotAfter(time);
			}
		}
		return null;
	}

	public String toStringIndent(String indent) {
		String st = "LN[\n";
		String new_indent = indent + "  ";
		for (int i = 0; i < items.size(); i++) {
			LinkItem item = items.get(i);
			if (i != 0) {
				// Each child after the first is preceded by its lower sequence, the separator key
				// used for routing.
				st += new_indent + "<" + item.getLowerSequence() + ">\n";
			}
			st += new_indent + "(" + item.getMinTime() + "," + item.getMaxTime() + ") " + item.getNode().toStringIndent(new_indent);
		}
		st += indent + "]\n";
		return st;
	}

	public String toString() {
		String st = "LN[";
		for (int i = 0; i < items.size(); i++) {
			LinkItem item = items.get(i);
			if (i != 0) {
				st += " <" + item.getLowerSequence() + "> ";
			}
			st += item.getNode();
		}
		st += "]";
		return st;
	}
}
