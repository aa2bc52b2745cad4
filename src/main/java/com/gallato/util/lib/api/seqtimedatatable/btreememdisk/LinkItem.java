/*
 * Parent-side entry for one child node. It holds the child's lowest sequence for routing, its node
 * ref, and its time range, which LinkNode.insert widens in place as items arrive.
 */
package com.gallato.util.lib.api.seqtimedatatable.btreememdisk;

public class LinkItem
{
	private final int lower_sequence;
	private final int node_ref;
	private long min_time;
	private long max_time;
	
	public LinkItem(int lower_sequence, long min_time, long max_time, int node_ref)
	{
		this.lower_sequence = lower_sequence;
		this.min_time = min_time;
		this.max_time = max_time;
		this.node_ref = node_ref;
	}
	
	public int getLowerSequence() { return lower_sequence; }
	public long getMinTime() { return min_time; }
	public long getMaxTime() { return max_time; }
	
	public int getNodeRef() { return node_ref; }

	public void setMinTime(long time) { min_time = time; }
	public void setMaxTime(long time) { max_time = time; }
}
