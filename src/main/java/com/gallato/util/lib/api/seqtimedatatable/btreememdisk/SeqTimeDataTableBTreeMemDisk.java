/*
 * Stores data items in a tree of nodes reached through a node manager, and keeps only the root
 * node's reference in this object. insert creates a data node as the root when the table is empty,
 * passes the item to the root, and when the root hands back a pair of links, puts both in a new
 * link node that becomes the root. Lookups and toString fetch the root with getNode and delegate
 * to it. clear has the root clear its subtree, frees the root and marks the table empty. Every
 * IOException from the manager is rethrown as SeqTimeDataTableException carrying only its message.
 */
package com.gallato.util.lib.api.seqtimedatatable.btreememdisk;

import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.seqtimedatatable.DataItem;
import com.gallato.util.lib.api.seqtimedatatable.ISeqTimeDataTable;
import com.gallato.util.lib.api.seqtimedatatable.SeqTimeDataTableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SeqTimeDataTableBTreeMemDisk implements ISeqTimeDataTable {

	private final static Logger logger = Logger.getLogger("BTreeMemDisk");
	private final INodeManager node_manager;
	/**
	 * A negative value means the table holds no nodes; insert and clear are the only places that
	 * change it.
	 */
	private int rootRef = -1;

	public SeqTimeDataTableBTreeMemDisk(INodeManager node_manager) {
		this.node_manager = node_manager;
	}

	@Override
	public void insert(DataItem item) throws SeqTimeDataTableException {
		try {
			Node root;
			// The first insert creates an empty data node as the root, so the item is then added
			// through the same root.insert path as every later item.
			if (rootRef<0) {
				root = node_manager.createDataNode(new ArrayList<DataItem>());
				rootRef = root._this_node_ref;
			} else {
				root = node_manager.lockNode(rootRef);
			}
			Pair<LinkItem,LinkItem> new_children;
			// The old root is unlocked before any new root is built, whether or not it split or threw.
			try { new_children = root.insert(node_manager,item); } finally { node_manager.unlockNode(root); }
			// A non-null pair holds links to the old root and to its new sibling, and they become
			// the two entries of the new root, adding one level to the tree.
			if (new_children!=null) { // grow a new root
				ArrayList<LinkItem> items = new ArrayList<LinkItem>();
				items.add(new_children.first());
				items.add(new_children.second());
				root = node_manager.createLinkNode(items);
				rootRef = root._this_node_ref;
				// The new root is unlocked at once because the pair passed to createLinkNode
				// already holds its entries.
				node_manager.unlockNode(root);
			}
		} catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

	private Node getRoot() throws IOException {
		return node_manager.getNode(rootRef);
	}

	public List<DataItem> find(int first, int last, int max_count) throws SeqTimeDataTableException {
		try {
			if (rootRef<0) {
				// An empty table answers null rather than an empty list, matching the other
				// lookups below.
				return null;
			}
			return getRoot().find(node_manager,first,last,max_count);
		} catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

	@Override
	public DataItem findFirst() throws SeqTimeDataTableException {
		try {
			if (rootRef<0) {
				return null;
			}
			return getRoot().findFirst(node_manager);
		} catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

	@Override
	public DataItem findLast() throws SeqTimeDataTableException {
		try {
			if (rootRef<0) {
				return null;
			}
			return getRoot().findLast(node_manager);
		} catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

	@Override
	public DataItem findFirstNotBefore(long time) throws SeqTimeDataTableException {
		try {
			if (rootRef<0) {
				return null;
			}
			return getRoot().findFirstNotBefore(node_manager,time);
		} catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

	@Override
	public DataItem findLastNotAfter(long time) throws SeqTimeDataTableException {
		try {
			if (rootRef<0) {
				return null;
			}
			return getRoot().findLastNotAfter(node_manager,time);
		} catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

	@Override
	public String toString() {
		try {
			if (rootRef<0) {
				return "[]";
			}
			return getRoot().toStringIndent(node_manager,"");
		} catch (IOException ex) {
			// The table's text form has no checked exception to report through, so a read failure
			// yields null instead.
			return null;
		}
	}

	@Override
	public void clear() throws SeqTimeDataTableException {
		try {
			if (rootRef<0) {
				return;
			}
			Node root = getRoot();
			int freed = root.clear(node_manager);
			// The root is freed separately after its subtree, so the count logged below covers
			// only the nodes returned by root.clear.
			node_manager.freeNode(root);
			rootRef = -1;
			logger.debug("Freed " + freed + " nodes");
		} catch (IOException ex) {
			throw new SeqTimeDataTableException(ex.getMessage());
		}
	}

}
