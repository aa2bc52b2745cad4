package com.gallato.util.lib.api.sortedset.btree;

/**
 * List node shared by the B-tree leaves; one chain links all values in order.
 */
public class DataItem<T>
{
    protected final T value;
    protected DataItem<T> prev;
    protected DataItem<T> next;

    protected DataItem(T value, DataItem<T> prev, DataItem<T> next)
    {
        this.value = value;
        this.prev = prev;
        this.next = next;
    }
}
