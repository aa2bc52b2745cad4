/*
 * Inner node of the tree: each LinkItem routes a sequence range to a child node ref and records
 * that child's time range. Operations pick a child by its lower sequence, fetch it through the
 * INodeManager and recurse until a DataNode answers. insert absorbs a child split by storing both
 * returned link items. It splits this node once the serialized size exceeds the limit and passes
 * two link items upward.
 */
package com.gallato.util.lib.api.seqtimedatatable.btreememdisk;

import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.seqtimedatatable.DataItem;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LinkNode extends Node
{
	private final ArrayList<LinkItem> items;
	
	protected LinkNode(int thisNodeRef, ArrayList<LinkItem> items)
	{
		super(thisNodeRef);
		this.items = items;
	}
		
	protected LinkNode(int this_node_ref, DataInput input) throws IOException
	{
		super(this_node_ref);
		int size = input.readInt();
		items = new ArrayList<LinkItem>(size);
		while (size-- != 0)
		{
			int lower_seq = input.readInt();
			long min_time = input.readLong();
			long max_time = input.readLong();
			int node_ref = input.readInt();
			items.add(new LinkItem(lower_seq, min_time, max_time, node_ref));
		}
	}
	
	public void toDataOutput(DataOutput output) throws IOException
	{
		output.writeByte( LinkNodeSignature );
		output.writeInt( items.size() );
		for (LinkItem item : items)
		{
			output.writeInt(item.getLowerSequence());
			output.writeLong(item.getMinTime());
			output.writeLong(item.getMaxTime());
			output.writeInt(item.getNodeRef());
		}
	}
	
	/**
	 * Combines the children's ranges: the lowest min time, the highest max time, and the first
	 * child's lower sequence as this node's bound.
	 */
	public LinkItem createLinkItemFromThis()
	{
		long min_time = Long.MAX_VALUE;
		long max_time = Long.MIN_VALUE;
		for (LinkItem item : items)
		{
			if (item.getMinTime()<min_time) min_time = item.getMinTime();
			if (item.getMaxTime()>max_time) max_time = item.getMaxTime();
		}
		return new LinkItem(items.get(0).getLowerSequence(), min_time, max_time, _this_node_ref);
	}
	
	@Override
	public Pair<LinkItem,LinkItem> insert(INodeManager node_manager, DataItem item) throws IOException 
	{
		// Picks the last child whose lower sequence is at or below the item's. With bounds 0, 50
		// and 100, sequence 75 goes to child 1, and a sequence below every bound stays at child 0.
		int n = 0;
		while (n+1<items.size() && item.getSequence()>=items.get(n+1).getLowerSequence())
			n++;
		LinkItem insert_item = items.get(n);
		// Locking keeps the child out of the eviction queue while the recursive insert changes it,
		// and the finally unlocks it even if the insert throws.
		Node insert_node = node_manager.lockNode(insert_item.getNodeRef());
		Pair<LinkItem,LinkItem> new_items;
		try { new_items = insert_node.insert(node_manager,item); } finally { node_manager.unlockNode(insert_node); }
		if (new_items!=null)
		{
			items.set(n,new_items.first());
			items.add(n+1, new_items.second());
			_modified = true;
			// 24 is the serialized size of one link item and 4 is the count. With a limit of 100,
			// four items fit exactly and a fifth triggers the split, which keeps three here.
			if (items.size()>=2 && 4 + 24 * items.size() > node_manager.getMaxNodeSize())
			{
				n = items.size()/2;	
				LinkNode split_node = node_manager.createLinkNode(new ArrayList<LinkItem>(items.subList(items.size()-n, items.size())));
				while (n--!=0)
					items.remove(items.size()-1);
				
				LinkItem li1 = createLinkItemFromThis();
				LinkItem li2 = split_node.createLinkItemFromThis();
				node_manager.unlockNode(split_node);
				return Pair.make(li1,li2);
			}
		}
		else
		{
			// Without a split the existing link item stays, so its time range is widened here and
			// the node is marked modified so it is written on eviction.
			if (item.getTime()<insert_item.getMinTime()) { insert_item.setMinTime(item.getTime()); _modified = true; }
			if (item.getTime()>insert_item.getMaxTime()) { insert_item.setMaxTime(item.getTime()); _modified = true; }
		}
		return null;
	}
	
	/*
	Starts at the child covering sequence_first and moves on to following children
		while they return null; returns null if none of them finds anything
	*/
	@Override
	public List<DataItem> find(INodeManager node_manager, int sequence_first, int sequence_last, int max_count) throws IOException
	{
		int i = 0;
		List<DataItem> ret = null;
		// Routes to the same child insert would choose, and the loop below walks forward from it;
		// the list always comes from a single DataNode.
		while (i+1<items.size() && sequence_first>=items.get(i+1).getLowerSequence())
			i++;
		do
		{
			Node node = node_manager.getNode(items.get(i).getNodeRef());
			ret = node.find(node_manager, sequence_first, sequence_last, max_count);
			if (ret!=null)
				return ret;
			i++;
		}
		while (i<items.size());
		return ret;
	}
	
	@Override
	public DataItem findFirst(INodeManager node_manager) throws IOException 
	{
		Node node = node_manager.getNode(items.get(0).getNodeRef());
		return node.findFirst(node_manager);
	}
	
	@Override
	public DataItem findLast(INodeManager node_manager) throws IOException 
	{
		Node node = node_manager.getNode(items.get(items.size()-1).getNodeRef());
		return node.findLast(node_manager);
	}
	
	/**
	 * The first child, in sequence order, whose time range reaches the time is searched, so a time
	 * before or between children's ranges finds the next child's first item not before it.
	 */
	@Override
	public DataItem findFirstNotBefore(INodeManager node_manager, long time) throws IOException 
	{
		for (LinkItem item : items)
		{
			if (time>item.getMaxTime()) continue;
			Node node = node_manager.getNode(item.getNodeRef());
			return node.findFirstNotBefore(node_manager, time);
		}
		return null;
	}
	
	/**
	 * Mirrors findFirstNotBefore, scanning from the last child backwards and skipping children
	 * whose min time is after the time. The chosen child's answer is returned directly, even when
	 * it is null.
	 */
	@Override
	public DataItem findLastNotAfter(INodeManager node_manager, long time) throws IOException 
	{
		for (int i=items.size()-1; i>=0; i--)
		{
			LinkItem item = items.get(i);
			if (time<item.getMinTime()) continue;
			Node node = node_manager.getNode(item.getNodeRef());
			return node.findLastNotAfter(node_manager, time);
		}
		return null;
	}

	@Override	
	public String toStringIndent(INodeManager node_manager, String indent) throws IOException 
	{ 
		String st = "LN[\n";
		String new_indent = indent+"  ";
		for (int i=0; i<items.size(); i++)
		{
			LinkItem item = items.get(i);
			if (i!=0) st+=new_indent+"<"+item.getLowerSequence()+">\n";
			Node node = node_manager.getNode(item.getNodeRef());
			st+=new_indent+"("+item.getMinTime()+","+item.getMaxTime()+") "+node.toStringIndent(node_manager, new_indent);
		}
		st+=indent+"]\n";
		return st;
	}	

	/**
	 * Frees every descendant recursively and returns how many nodes that covers, including this
	 * one. This node itself is left for the caller to free, and freeNode acts only on nodes with a
	 * zero ref count.
	 */
	@Override
	public int clear(INodeManager node_manager) throws IOException
	{
		int freed = 1;
		for (LinkItem item : items)
		{
			Node node = node_manager.getNode(item.getNodeRef());
			freed += node.clear(node_manager);
			node_manager.freeNode(node);
		}
		return freed;
	}

}
