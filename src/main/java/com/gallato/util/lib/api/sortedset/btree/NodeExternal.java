/*
 * A leaf that owns a run of size consecutive elements of the shared value chain, starting at
 * first. Adds splice new elements into that chain, and a split hands the upper part of the run to
 * a new leaf without copying values.
 */
package com.gallato.util.lib.api.sortedset.btree;

import java.util.Comparator;

public class NodeExternal<T> extends Node<T>
{
    private final DataItem<T> first;
    private int size;

    protected NodeExternal(DataItem<T> first, int size, Comparator<? super T> comparator)
    {
        super(first.value,comparator);
        this.first = first;
        this.size = size;
    }

    private void add(T value)
    {
        DataItem<T> curItem = first;
        DataItem<T> nextItem = curItem.next;
        do
        {
            // The null value marks the chain's head, which ends the chain, so the value goes last.
            if (nextItem.value==null) {break;}
            int c = comparator.compare(value,nextItem.value);
            // The scan compares only the elements after first, and duplicates of first are
            // detected by the parent's routing check.
            if (c==0) {return;}
            if (c<0) {break;}
            curItem = nextItem;
            nextItem = curItem.next;
        }
        while (true);
        curItem.next = nextItem.prev = new DataItem(value, curItem, nextItem);
        ++size;
    }

    @Override
    protected synchronized boolean addNoExpand(T value)
    {
        if (size<SortedSetBTree.maxNodesExternal) {add(value); return true;}
        return false;
    }

    @Override
    protected Node<T> addMayExpand(T value)
    {
        add(value);
        if (size<=SortedSetBTree.maxNodesExternal) {return null;}
        // With size 201, size2 is 100 and this leaf keeps 101. The loop walks 101 links to the
        // 102nd element, which starts the new leaf of 100.
        int size2 = size/2;
        size -= size2;
        DataItem<T> curItem = first;
        for (int n=size; n!=0; --n) {curItem=curItem.next;}
        return new NodeExternal<T>(curItem,size2,comparator);
    }

    @Override
    protected DataItem<T> getFloor(T item)
    {
        DataItem<T> curItem = first;
        // Stops before the head, so a value above everything in the leaf resolves to the leaf's
        // last reachable element.
        while (curItem.next.value!=null && comparator.compare(item,curItem.next.value)>=0)
        { curItem=curItem.next; }
        return curItem;
    }

    public String toString()
    {
        String ret = "";
        DataItem<T> curItem = first;
        for (int n=size; n!=0; curItem=curItem.next,--n)
        {
            if (!ret.isEmpty())
            { ret += ","; }
            ret += curItem.value;
        }
        return "("+ret+")";
    }
}
