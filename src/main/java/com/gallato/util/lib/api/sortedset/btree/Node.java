/*
 * Base class for the B-tree nodes of the sorted set. firstValue is the lowest value a node covers,
 * and parents use it to route values. addNoExpand adds a value only when no split is needed and
 * reports whether it did, while addMayExpand may split and returns the new right sibling or null.
 */
package com.gallato.util.lib.api.sortedset.btree;

import java.util.Comparator;

public abstract class Node<T>
{
    protected final T firstValue;
    protected final Comparator<? super T> comparator;

    protected Node(T firstValue, Comparator<? super T> comparator)
    {
        this.firstValue = firstValue;
        this.comparator = comparator;
    }

    protected abstract boolean addNoExpand(T value);

    protected abstract Node<T> addMayExpand(T value);

    protected abstract DataItem<T> getFloor(T item);
}
