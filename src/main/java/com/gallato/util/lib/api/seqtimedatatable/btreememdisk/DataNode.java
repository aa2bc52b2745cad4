/*
 * Leaf node of the tree. It keeps DataItems in ascending sequence order, writes them out, and
 * answers range, first, last and time lookups. insert places an item by its sequence. Once the
 * byte size passes the manager's limit, insert moves the upper half into a new node from the
 * INodeManager and returns link items for both halves, which the parent LinkNode stores.
 */
package com.gallato.util.lib.api.seqtimedatatable.btreememdisk;

import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.seqtimedatatable.DataItem;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DataNode extends Node
{
	private final ArrayList<DataItem> items;
	/**
	 * Serialized size of the items, not counting the signature byte or the item count; an item
	 * with 10 payload bytes adds 4+8+4+10 = 26.
	 */
	private int itemsByteSize;
	
	protected DataNode(int this_node_ref, ArrayList<DataItem> items)
	{
		super(this_node_ref);
		this.items = items;
		initByteSize();
	}
	
	/**
	 * Node.createFrom has already read the signature byte that toDataOutput writes first.
	 */
	protected DataNode(int this_node_ref, DataInput input) throws IOException
	{
		super(this_node_ref);
		int size = input.readInt();
		items = new ArrayList<DataItem>(size);
		while (size--!=0)
		{
			int seq = input.readInt();
			long time = input.readLong();
			byte[] bytes = new byte[input.readInt()];
			input.readFully(bytes);
			items.add( new DataItem(seq,time,bytes) );
		}	
		initByteSize();
	}
	
	private void initByteSize()
	{
		itemsByteSize = 0;
		for (DataItem item : items)
			itemsByteSize += 4 + 8 + 4 + item.getBytes().length; // sequence, time, byte_array length, byte_array
	}
	
	public void toDataOutput(DataOutput output) throws IOException
	{
		output.writeByte( DataNodeSignature );
		output.writeInt( items.size() );
		for (int i=0; i<items.size(); i++)
		{
			DataItem item = items.get(i);
			output.writeInt( item.getSequence() );
			output.writeLong( item.getTime() );
			output.writeInt( item.getBytes().length );
			output.write( item.getBytes() );
		}
	}
	
	/**
	 * The first item's sequence is taken as the lower bound, so the items must be non-empty and
	 * sorted. Every time is scanned because times need not follow sequence order.
	 */
	public LinkItem createLinkItemFromThis()
	{
		long min_time = Long.MAX_VALUE;
		long max_time = Long.MIN_VALUE;
		for (DataItem item : items)
		{
			if (item.getTime()<min_time) min_time = item.getTime();
			if (item.getTime()>max_time) max_time = item.getTime();
		}
		return new LinkItem( items.get(0).getSequence(), min_time, max_time, _this_node_ref );
	}
	
	/*
	  return values:
	  null - no split was needed
	  two link items - this node was split; link items for this node and the new node
	*/
	@Override
	public Pair<LinkItem,LinkItem> insert(INodeManager node_manager, DataItem item) throws IOException 
	{
		// An item with an equal sequence leaves the node unchanged and returns null, so duplicates
		// are dropped.
		int n = 0;
		while (n<items.size() && item.getSequence()>items.get(n).getSequence())
			n++;
		if (n==items.size() || item.getSequence()<items.get(n).getSequence())
		{
			items.add(n,item);
			_modified = true;
			
			itemsByteSize += 4 + 8 + 4 + item.getBytes().length; // sequence, time, byte_array length, byte_array
			
			// how many data objects should store to one data block
			//   note in case of DataNode items themselves are not under constraint to avoid making
			//   too small data nodes, so we should not put constraint on items, but instead on the
			//   byte size
			if (items.size()>=2 && 4 + itemsByteSize > node_manager.getMaxNodeSize())
			{
				// With five items, three stay and two move; the two-item minimum keeps both halves
				// non-empty. The new node arrives locked from createDataNode and is unlocked once
				// its link item is built.
				n = items.size()/2;	
				DataNode new_node = node_manager.createDataNode(new ArrayList<DataItem>(items.subList(items.size()-n, items.size())));
				while (n--!=0)
					items.remove(items.size()-1);
				itemsByteSize -= new_node.itemsByteSize;
				LinkItem li1 = createLinkItemFromThis();
				LinkItem li2 = new_node.createLinkItemFromThis();
				node_manager.unlockNode(new_node);
				return Pair.make(li1,li2);
			}
		}
		return null;
	}

	
	/**
	 * Returns null, not an empty list, when nothing matches, and LinkNode.find relies on that.
	 * With sequences 1,3,5,7, find(2,6,10) yields 3 and 5; with max_count 1 it yields only 3.
	 */
	@Override
	public List<DataItem> find(INodeManager node_manager, int sequence_first, int sequence_last, int max_count)
	{
		int i=0;
		while (i<items.size() && items.get(i).getSequence()<sequence_first)
			i++;
		int j=i;
		while (j<items.size() && j-i<max_count && items.get(j).getSequence()<=sequence_last)
			j++;
		return i<j ? new ArrayList<DataItem>(items.subList(i,j)) : null;
	}
	
	@Override
	public DataItem findFirst(INodeManager node_manager) 
	{
		return items.get(0);
	}
	
	@Override
	public DataItem findLast(INodeManager node_manager) 
	{
		return items.get(items.size()-1);
	}

	/**
	 * Scans in sequence order, so it returns the first-sequenced item at or after the time, which
	 * is not necessarily the one with the smallest such time.
	 */
	@Override
	public DataItem findFirstNotBefore(INodeManager node_manager, long time) 
	{
		for (DataItem item : items)
			if (!(item.getTime()<time))
				return item;
		return null;
	}
	
	@Override
	public DataItem findLastNotAfter(INodeManager node_manager, long time) 
	{
		for (int i=items.size()-1; i>=0; i--)
			if (!(items.get(i).getTime()>time))
				return items.get(i);
		return null;
	}

	@Override	
	public String toStringIndent(INodeManager node_manager, String indent)
	{
		return toString()+"\n";
	}

	@Override	
	public String toString()
	{
		String st = "DN[";
		for (int i=0; i<items.size(); i++)
		{
			if (i!=0) st+=",";
			st+=items.get(i);
		}
		st+="]";
		return st;
	}

	/**
	 * Counts only this node; LinkNode.clear sums these counts and frees each child.
	 */
	@Override
	public int clear(INodeManager node_manager)
	{
		return 1;
	}

}
