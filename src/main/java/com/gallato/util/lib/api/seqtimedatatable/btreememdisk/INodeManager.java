/*
 * Services the tree nodes need from their store: the split size limit, node creation, lookup by
 * node ref, pinning through lockNode and unlockNode, and release.
 */
package com.gallato.util.lib.api.seqtimedatatable.btreememdisk;

import com.gallato.util.lib.api.seqtimedatatable.DataItem;

import java.io.IOException;
import java.util.ArrayList;

public interface INodeManager
{
	int getMaxNodeSize();
	DataNode createDataNode(ArrayList<DataItem> items) throws IOException;
	LinkNode createLinkNode(ArrayList<LinkItem> items) throws IOException;
	Node getNode(int node_ref) throws IOException;
	Node lockNode(int node_ref) throws IOException;
	void unlockNode(Node node);
	void freeNode(Node node);
}
