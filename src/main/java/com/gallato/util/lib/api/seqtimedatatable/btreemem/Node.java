/*
 * Common contract for leaf and interior nodes. insert returns null normally, or the LinkItems of
 * both halves when the node split, and the caller must then link both.
 */
package com.gallato.util.lib.api.seqtimedatatable.btreemem;

import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.seqtimedatatable.DataItem;

import java.util.List;

public interface Node {
	public Pair<LinkItem,LinkItem> insert(DataItem item);
	public List<DataItem> find(int sequence_first, int sequence_last, int max_items);
	public DataItem findFirst();
	public DataItem findLast();
	public DataItem findFirstNotBefore(long time);
	public DataItem findLastNotAfter(long time);
	public String toStringIndent(String indent);
}
