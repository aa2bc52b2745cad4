/*
 * Abstract base for the two tree node kinds, declaring the operations each kind implements plus
 * the bookkeeping NodeManager uses for caching. A stored node begins with a signature byte, which
 * createFrom reads to build the matching subclass; that subclass then reads the rest.
 */
package com.gallato.util.lib.api.seqtimedatatable.btreememdisk;

import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.priorityqueue.PriorityQueueObject;
import com.gallato.util.lib.api.seqtimedatatable.DataItem;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public abstract class Node extends PriorityQueueObject<Node>
{
	protected static final byte DataNodeSignature = 'D';
	protected static final byte LinkNodeSignature = 'L';
	
	protected final int _this_node_ref;
	
	/**
	 * _modified marks nodes that must be written out when evicted. _ref_count counts locks, and
	 * only nodes at zero sit in NodeManager's eviction queue. _access_value is stamped from a
	 * counter on each access.
	 */
	protected boolean _modified = false;
	protected int _ref_count = 0;
	protected int _access_value = 0;
	
	public Node(int this_node_ref)
	{
		_this_node_ref = this_node_ref;
	}
	
	/**
	 * Returns null for any other signature byte.
	 */
	public static Node createFrom(int this_node_ref, DataInput input) throws IOException
	{
		byte kind = input.readByte();
		if (kind==DataNodeSignature) return new DataNode(this_node_ref, input);
		else if (kind==LinkNodeSignature) return new LinkNode(this_node_ref, input);
		else return null;
	}
	
	/**
	 * Compares by access value, so a node with an older, lower stamp compares as smaller.
	 */
	@Override
	public int compareTo(Node that)
	{
		return _access_value-that._access_value;
	}
	
	public abstract Pair<LinkItem,LinkItem> insert(INodeManager node_manager, DataItem item) throws IOException;
	
	public abstract List<DataItem> find(INodeManager node_manager, int sequence_first, int sequence_last, int max_count) throws IOException;
	public abstract DataItem findFirst(INodeManager node_manager) throws IOException ;
	public abstract DataItem findLast(INodeManager node_manager) throws IOException ;
	
	public abstract DataItem findFirstNotBefore(INodeManager node_manager, long time) throws IOException ;
	public abstract DataItem findLastNotAfter(INodeManager node_manager, long time) throws IOException ;

	public abstract void toDataOutput(DataOutput output) throws IOException;

	public abstract String toStringIndent(INodeManager node_manager, String indent) throws IOException;
	
	public abstract int clear(INodeManager node_manager) throws IOException;
}
