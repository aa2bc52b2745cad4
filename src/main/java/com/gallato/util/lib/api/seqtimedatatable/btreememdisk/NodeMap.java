/*
 * Map from node ref to Node, stored as an array sorted by each node's _this_node_ref. Lookups use
 * binary search, and the array doubles in size starting from four slots.
 */
package com.gallato.util.lib.api.seqtimedatatable.btreememdisk;

public class NodeMap
{
	private Node[] items;
	private int size;

	public NodeMap()
	{
		items = new Node[4];
		size = 0;
	}

	/**
	 * Returns the index of key within [a,b) or, if absent, the index where it would be inserted;
	 * for refs 2, 5 and 9, a key of 6 gives 2.
	 */
	private int findIndex(int key, int a, int b)
	{
		if (a==b) return a;
		int m = (a+b)/2;
		if (key < items[m]._this_node_ref)
			return findIndex(key,a,m);
		else if (key > items[m]._this_node_ref)
			return findIndex(key,m+1,b);
		else return m;

	}

	private int findIndex(int key)
	{
		return findIndex(key,0,size);
	}

	/**
	 * An existing entry for the key is returned and left in place. Otherwise the node is inserted,
	 * later entries shift up, and null is returned.
	 */
	public Node put(int key, Node node)
	{
		int i = findIndex(key);
		if (i<size && items[i]._this_node_ref==key)
		{
			return items[i];
		}
		else
		{
			if (size==items.length)
			{
				Node[] newitems = new Node[items.length*2];
				System.arraycopy(items,0,newitems,0,size);
				items = newitems;
			}
			System.arraycopy(items,i,items,i+1,size-i);
			items[i] = node;
			size++;
			return null;
		}
	}

	public Node remove(int key)
	{
		int i = findIndex(key);
		if (i<size && items[i]._this_node_ref==key)
		{
			Node n = items[i];
			size--;
			System.arraycopy(items,i+1,items,i,size-i);
			items[size] = null;
			return n;
		}
		else
			return null;
	}

	public Node get(int key)
	{
		int i = findIndex(key);
		return (i<size && items[i]._this_node_ref==key) ? items[i] : null;
	}

	public int size() { return size; }

	// checks that node refs are strictly ascending
	protected boolean isSorted()
	{
		for (int n=0; n<size-1; n++)
			if (items[n]._this_node_ref>=items[n+1]._this_node_ref)
				return false;
		return true;
	}
}
