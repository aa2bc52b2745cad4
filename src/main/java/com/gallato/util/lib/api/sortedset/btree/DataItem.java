package com.gallato.util.lib.api.sortedset.btree;

/**
 * List node shared by the B-tree leaves; one chain links all values in order. The links are
 * volatile, as readers walk them while another thread adds under the shared read lock.
 */
public class DataItem<T>
{
    protected final T value;
    protected volatile DataItem<T> prev;
    protected volatile DataItem<T> next;

    protected DataItem(T value, DataItem<T> prev, DataItem<T> next)
    {
        this.value = value;
        this.prev = prev;
        this.next = next;
    }
}
