/*
 * Keeps items in an ArrayList sorted by ascending sequence number, using linear scans for
 * insertion and lookup, and ignores an item whose sequence number is already present.
 */
package com.gallato.util.lib.api.seqtimedatatable.simple;

import com.gallato.util.lib.api.StringUtils;
import com.gallato.util.lib.api.seqtimedatatable.DataItem;
import com.gallato.util.lib.api.seqtimedatatable.ISeqTimeDataTable;

import java.util.ArrayList;
import java.util.List;

public class SeqTimeDataTableSimple implements ISeqTimeDataTable {
    private final ArrayList<DataItem> items = new ArrayList<DataItem>();

    @Override
    public void insert(DataItem item) {
        int i;
        // Stops at the first item whose sequence is not smaller than the new one. With sequences 2
        // and 5, inserting 4 stops at index 1 and goes before 5, and inserting 5 also stops at
        // index 1.
        for (i = 0; i < items.size() && item.getSequence() > items.get(i).getSequence(); ++i);
        // An equal sequence at the stopping point means a duplicate, so the new item is dropped
        // and the stored one kept.
        if (i != items.size() && item.getSequence() >= items.get(i).getSequence()) {
            return;
        }
        items.add(i, item);
    }

    @Override
    public List<DataItem> find(int sequence_first, int sequence_last, int max_count) {
        int i;
        for (i = 0; i < items.size() && items.get(i).getSequence() < sequence_first; ++i);
        int j;
        // j stops past sequence_last, at the end of the list, or after max_count items; with
        // max_count 0 the range is empty.
        for (j = i; j < items.size() && j - i < max_count && items.get(j).getSequence() <= sequence_last; ++j);
        // Returns a copy of the slice, so later inserts and clears do not change the list the
        // caller holds.
        return i == j ? null : new ArrayList<DataItem>(items.subList(i, j));
    }

    @Override
    public DataItem findFirst() {
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public DataItem findLast() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public DataItem findFirstNotBefore(long time) {
        int i;
        // Returns the first item in sequence order whose time is at least the given time, scanning
        // from the front.
        for (i = 0; i < items.size() && items.get(i).getTime() < time; ++i);
        return i < items.size() ? items.get(i) : null;
    }

    public DataItem findLastNotAfter(long time) {
        int i;
        // Scans from the back for the last item in sequence order whose time is at most the given
        // time.
        for (i = items.size() - 1; i >= 0 && items.get(i).getTime() > time; --i);
        return i >= 0 ? items.get(i) : null;
    }

    @Override
    public String toString() {
        return StringUtils.merge(items, " ");
    }

    @Override
    public void clear() {
        items.clear();
    }
}
