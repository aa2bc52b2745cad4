/*
 * Keeps tree nodes in a bounded in-memory cache backed by one file per node. Nodes are loaded on
 * demand by getNode or lockNode. Locked nodes have a nonzero ref count; only nodes at zero wait in
 * refCountZeroNodes, from which checkForFullMemCache evicts them, writing a node to disk only if
 * it is modified. Freed refs are reused before new ones are issued, and creation, lookup, locking
 * and freeing are synchronized on the manager.
 */
package com.gallato.util.lib.api.seqtimedatatable.btreememdisk;

import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.priorityqueue.PriorityQueue;
import com.gallato.util.lib.api.seqtimedatatable.DataItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class NodeManager implements INodeManager
{
	private static final Logger logger = Logger.getLogger(NodeManager.class);
	
	private static final String file_prefix = "N";
	private static final String file_extension = ".mtc";
	
	private final Map<Integer,Node> memCachedNodes = new HashMap<Integer,Node>();
	/**
	 * In-memory nodes with a zero ref count, ordered by Node.compareTo; these are the only
	 * eviction candidates.
	 */
	private final PriorityQueue<Node> refCountZeroNodes = new PriorityQueue<Node>();
	private final LinkedList<Integer> reusableNodes = new LinkedList<Integer>();  // when node is deleted node_ref is put back for reuse
	
	private final File base_directory;
	private final int max_nodes;
	private final int max_node_size;
	
	private int node_ref_counter = 0;
	protected int access_value_counter = 0;
	
	public NodeManager(File base_directory, int max_nodes, int max_node_size)
	{
		this.base_directory = base_directory;
		this.max_nodes = max_nodes;
		this.max_node_size = max_node_size;
	}
	
	private static final String hex = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF";
	private static String getHexString(int n)
	{
		return hex.substring(2*n,2*(n+1));
	}
	
	/**
	 * Peels off n%256 while the ref is 256 or more; each piece becomes a subdirectory and a name
	 * part, and the remainder follows the file prefix. For ref 300, one pass leaves remainder 44
	 * and then 1, giving one subdirectory for 44 and a name built from the prefix, 1, 44 and the
	 * extension.
	 */
	private File makeFileName(int node_ref)
	{
		File dir = base_directory;
		String filename = file_extension;
		int n = node_ref;
		while (n>=256)
		{
			String part = getHexString(n%256);
			filename = part + filename;
			dir = new File(dir,part);
			n = n/256;
		}
		filename = file_prefix + getHexString(n) + filename;
		return new File(dir,filename);
	}
	
	/**
	 * Evicts until there is room for one more node. If every cached node is locked, it logs a
	 * warning and lets the cache exceed max_nodes.
	 */
	private void checkForFullMemCache() throws IOException
	{
		while (memCachedNodes.size()>=max_nodes)
		{
			if (refCountZeroNodes.isEmpty())
			{
				logger.warn("Unable to remove node from memory");
				break;
			}
			Node node = refCountZeroNodes.poll();
			memCachedNodes.remove(node._this_node_ref);
			if (node._modified)
			{
				File file = makeFileName(node._this_node_ref);
				DataOutputStream output;
				FileOutputStream stream;
				// A missing parent directory makes the first open fail; the directories are then
				// created and the open is retried once.
				try { stream = new FileOutputStream(file); }
				catch (FileNotFoundException e) 
				{ 
					File dir = file.getParentFile();
					if (!dir.mkdirs())
						throw new IOException("Could not create "+dir);
					stream = new FileOutputStream(file); 
				}
				output = new DataOutputStream(stream);
				node.toDataOutput(output);
				output.close();
				stream.close();
			}
		}
	}
	
	private Node loadNode(int node_ref) throws IOException
	{
		File file = makeFileName(node_ref);
		DataInputStream input = null;
		try
		{
			input = new DataInputStream(new FileInputStream(file));
			return Node.createFrom(node_ref,input);
		}
		finally
		{
			if (input!=null) input.close();
		}
	}
	
	private int getNewNodeRef() throws IOException
	{
		checkForFullMemCache();
		if (!reusableNodes.isEmpty())
			return reusableNodes.removeFirst();
		else
			return node_ref_counter++;
	}
	
// ------------------- implement INodeManager  -------------------- //
	
	public int getMaxNodeSize() { return max_node_size; }
	
	/**
	 * The node starts with a ref count of one and stays out of the eviction queue until the caller
	 * unlocks it. Marking it modified ensures it is written out if evicted.
	 */
	public synchronized DataNode createDataNode(ArrayList<DataItem> items) throws IOException
	{
		int node_ref = getNewNodeRef();
		DataNode node = new DataNode(node_ref,items);
		node._ref_count++;
		node._modified = true;
		node._access_value = access_value_counter++;
		memCachedNodes.put(node_ref,node);
		return node;
	}
	
	public synchronized LinkNode createLinkNode(ArrayList<LinkItem> items) throws IOException
	{
		int node_ref = getNewNodeRef();
		LinkNode node = new LinkNode(node_ref,items);
		node._ref_count++;
		node._modified = true;
		node._access_value = access_value_counter++;
		memCachedNodes.put(node_ref,node);
		return node;
	}
	
	/**
	 * Fetches without locking, so the node stays an eviction candidate and a later call that fills
	 * the cache can drop it. For a cached node at zero count, the access value is raised and
	 * changed repositions it in the queue.
	 */
	public synchronized Node getNode(int node_ref) throws IOException
	{
		Node node = memCachedNodes.get(node_ref);
		if (node==null)
		{
			checkForFullMemCache();
			node = loadNode(node_ref);
			node._access_value = access_value_counter++;
			memCachedNodes.put(node_ref,node);
			refCountZeroNodes.add(node);
		}
		else
		{
			node._access_value = access_value_counter++;
			if (node._ref_count==0)
				refCountZeroNodes.changed(node);
		}
		return node;
	}
	
	/**
	 * Raises the ref count and takes the node out of the eviction queue if it was there; each call
	 * must be balanced by unlockNode.
	 */
	public synchronized Node lockNode(int node_ref) throws IOException
	{
		Node node = memCachedNodes.get(node_ref);
		if (node==null)
		{
			checkForFullMemCache();
			node = loadNode(node_ref);
			memCachedNodes.put(node_ref,node);
		}
		else if (node._ref_count==0)
		{
			refCountZeroNodes.remove(node);
		}
		node._ref_count++;
		node._access_value = access_value_counter++;
		return node;
	}
	
	public synchronized void unlockNode(Node node)
	{
		node._ref_count--;
		if (node._ref_count==0)
			refCountZeroNodes.add(node);
	}

	/**
	 * Only unreferenced nodes are freed: the node leaves the cache and the queue, its ref is
	 * queued for reuse and its file is deleted. Otherwise an error is logged and nothing changes.
	 */
	public synchronized void freeNode(Node node)
	{
		if (node._ref_count==0)
		{
			refCountZeroNodes.remove(node);
			memCachedNodes.remove(node._this_node_ref);
			reusableNodes.addLast(node._this_node_ref);
			makeFileName(node._this_node_ref).delete();
		}
		else
		{
			logger.error("Trying to free node with ref_count != 0");
		}
		
	}
	
	public synchronized String statusString()
	{
		// Issued refs minus those awaiting reuse gives the live node count.
		return "NodeManager total nodes "+(node_ref_counter-reusableNodes.size())+
				", memory nodes "+memCachedNodes.size()+", removable nodes "+refCountZeroNodes.size()+
				", reusable nodes "+reusableNodes.size();
	}
	
}
