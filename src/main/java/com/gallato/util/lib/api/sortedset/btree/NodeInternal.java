/*
 * An internal node whose children sit in a singly linked list of NodeItems, each keyed by its
 * child's lowest value. Adds route to the child whose range holds the value. When a child splits,
 * its new sibling is linked right after it, and once there are more than maxNodesInternal children
 * this node splits too, returning the upper half to its parent.
 */
package com.gallato.util.lib.api.sortedset.btree;

import java.util.Comparator;

public class NodeInternal<T> extends Node<T>
{
    private final NodeItem<T> first;
    private int size;

    /**
     * Builds a node with exactly two children, as SortedSetBTree does when the root splits.
     */
    protected NodeInternal(Node<T> child1, Node<T> child2, Comparator<? super T> comparator)
    {
        super(child1.firstValue, comparator);
        first = new NodeItem<T>(child1,new NodeItem<T>(child2,null));
        size = 2;
    }

    protected NodeInternal(NodeItem<T> first, int size, Comparator<? super T> comparator)
    {
        super(first.lowestValue, comparator);
        this.first = first;
        this.size = size;
    }

    private NodeItem<T> findInsertionPoint(T value)
    {
        NodeItem<T> curItem = first;
        while (curItem.next!=null)
        {
            // The first child's lowest value is never compared, so the leftmost leaf, which starts
            // at the null-valued head, can route values.
            int c = comparator.compare(value,curItem.next.lowestValue);
            // Equality with a child's lowest value means the value is already stored, so null
            // signals that nothing needs adding.
            if (c==0) {return null;}
            if (c<0) {break;}
            curItem = curItem.next;
        }
        return curItem;
    }

    @Override
    protected boolean addNoExpand(T value)
    {
        NodeItem<T> item = findInsertionPoint(value);
        // True means the value is handled, so the caller does not retry it under the write lock.
        if (item==null) {return true;}
        return item.child.addNoExpand(value);
    }

    @Override
    protected Node<T> addMayExpand(T value)
    {
        NodeItem<T> item = findInsertionPoint(value);
        if (item==null) {return null;}
        Node<T> newNode = item.child.addMayExpand(value);
        if (newNode==null) {return null;}
        item.next = new NodeItem<T>(newNode,item.next);
        ++size;
        if (size<=SortedSetBTree.maxNodesInternal) {return null;}
        // With size 201, size2 is 100 and 101 stay. The loop walks 100 links to the 101st item,
        // the new node starts at its successor, and the link is then cut.
        int size2 = size/2;
        size -= size2;
        item = first;
        for (int n=size-1; n!=0; --n) {item=item.next;}
        newNode = new NodeInternal<T>(item.next,size2,comparator);
        item.next = null;
        return newNode;
    }

    @Override
    protected DataItem<T> getFloor(T item)
    {
        NodeItem<T> curItem = first;
        while (curItem.next!=null)
        {
            int c = comparator.compare(item,curItem.next.lowestValue);
            // Unlike insertion, an equal key moves right, so an exact match resolves inside the
            // child that starts with it.
            if (c<0) {break;}
            curItem = curItem.next;
        }
        return curItem.child.getFloor(item);
    }

    public String toString()
    {
        String ret = "";
        NodeItem<T> curItem = first;
        do
        {
            if (!ret.isEmpty())
            { ret += ","; }
            ret += curItem.child;
            curItem = curItem.next;
        }
        while (curItem!=null);
        return "["+ret+"]";
    }
}
