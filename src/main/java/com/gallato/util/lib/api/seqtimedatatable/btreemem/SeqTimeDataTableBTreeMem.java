/*
 * Implements the sequence and time table as an in-memory B-tree by passing every call to the root
 * node. The root starts as an empty leaf. When an insert splits the root, a new interior root
 * holding both halves takes its place, so the tree grows in height only at the top.
 */
package com.gallato.util.lib.api.seqtimedatatable.btreemem;

import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.seqtimedatatable.DataItem;
import com.gallato.util.lib.api.seqtimedatatable.ISeqTimeDataTable;

import java.util.List;

public class SeqTimeDataTableBTreeMem implements ISeqTimeDataTable {

	private Node root;

	public SeqTimeDataTableBTreeMem() {
		root = new DataNode();
	}

	public void insert(DataItem item) {
		Pair<LinkItem, LinkItem> new_items = root.insert(item);
		if (new_items != null) {
			// The root was split: grow the tree by one level
			root = new LinkNode(new_items.first(), new_items.second());
		}
	}

	public List<DataItem> find(int sequence_first, int sequence_last, int max_items) {
		return root.find(sequence_first, sequence_last, max_items);
	}

	public DataItem findFirst() {
		return root.findFirst();
	}

	public DataItem findLast() {
		return root.findLast();
	}

	public DataItem findFirstNotBefore(long time) {
		return root.findFirstNotBefore(time);
	}

	public DataItem findLastNotAfter(long time) {
		return root.findLastNotAfter(time);
	}

	public String toString() {
		return root.toStringIndent("");
	}

	/**
	 * Replacing the root drops every stored item at once and leaves the table as an empty leaf
	 * again.
	 */
	public void clear() {
		root = new DataNode();
	}
}
