/*
 * An entry in an internal node's child list that caches the child's lowest value as the routing
 * key used by NodeInternal.
 */
package com.gallato.util.lib.api.sortedset.btree;

public class NodeItem<T>
{
    protected final T lowestValue;
    protected final Node<T> child;
    protected NodeItem<T> next;

    protected NodeItem(Node<T> child, NodeItem<T> next)
    {
        this.lowestValue = child.firstValue;
        this.child = child;
        this.next = next;
    }
}
