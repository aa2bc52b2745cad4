/*
 * A two-way cursor over the shared chain of DataItem links; next and prev follow the links without
 * bounds checks, and the ring through the null-valued head keeps them from leaving the chain.
 */
package com.gallato.util.lib.api.sortedset.btree;

import com.gallato.util.lib.api.sortedset.IDoubleIterator;

public class ItemIterator<T> implements IDoubleIterator<T>
{
    private DataItem<T> item;

    protected ItemIterator(DataItem<T> item) {this.item=item;}

    public T get() {return item.value;}
    public void next() {item=item.next;}
    public void prev() {item=item.prev;}
}
