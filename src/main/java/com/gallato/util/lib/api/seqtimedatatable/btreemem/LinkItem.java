/*
 * Entry in an interior node that links to one child. The sequence and child are fixed, while the
 * time span is widened in place as items are inserted beneath it.
 */
package com.gallato.util.lib.api.seqtimedatatable.btreemem;

public class LinkItem {
	private final int lower_sequence;
	private final Node node;
	private long min_time;
	private long max_time;

	public LinkItem(int lower_sequence, long min_time, long max_time, Node node) {
		this.lower_sequence = lower_sequence;
		this.min_time = min_time;
		this.max_time = max_time;
		this.node = node;
	}

	public int getLowerSequence() {
		return lower_sequence;
	}

	public long getMinTime() {
		return min_time;
	}

	public long getMaxTime() {
		return max_time;
	}

	public Node getNode() {
		return node;
	}

	public void setMinTime(long time) {
		min_time = time;
	}

	public void setMaxTime(long time) {
		max_time = time;
	}
}
