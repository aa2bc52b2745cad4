/*
 * A sorted set kept as a circular doubly linked list ordered by the comparator, with a linear scan
 * for each add and floor lookup. A sentinel head holding null closes the ring, so cursors move
 * through it instead of running off either end.
 */
package com.gallato.util.lib.api.sortedset;

import java.util.Comparator;

public class SortedSetSimple<T> implements ISortedSet<T>  {
    private static class Item<T>
    {
        T value;
        Item<T> prev;
        Item<T> next;

        public Item(T value, Item<T> prev, Item<T> next) {
            this.value = value;
            this.prev = prev;
            this.next = next;
        }
    }

    private static class ItemIterator<T> implements IDoubleIterator<T> {
        private Item<T> item;

        ItemIterator(Item<T> item) {
            this.item = item;
        }

        @Override
        public T get() {
            return item.value;
        }

        @Override
        public void next() {
            item = item.next;
        }

        @Override
        public void prev() {
            item = item.prev;
        }
    }

    private final Comparator<? super T> comparator;
    /**
     * The sentinel's null value is what separates it from stored values, which is why add rejects
     * null.
     */
    private final Item<T> head = new Item<T>(null,null,null);

    public SortedSetSimple(Comparator<? super T> comparator)
    {
        this.comparator = comparator;
        // An empty set is the sentinel linked to itself, so the loops below stop when they come
        // back to head.
        head.prev = head.next = head;
    }

    public void add(T value)
    {
        if (value==null) {throw new NullPointerException();}
        Item<T> curItem = head;
        Item<T> nextItem;
        for (; (nextItem=curItem.next)!=head; curItem=nextItem) {
            int c = comparator.compare(value,nextItem.value);
            // A value that compares equal to one already stored is ignored, so the first value
            // added is the one kept.
            if (c==0) {return;}
            if (c<0) {break;}
        }
        // curItem is the last node smaller than the value, or head, and nextItem is the first
        // larger node, or head; the new node is spliced between them.
        curItem.next = nextItem.prev = new Item<T>(value,curItem,nextItem);
    }

    public IDoubleIterator<T> getFloor(T item)
    {
        Item<T> curItem = head;
        // Advances while the next value is not greater than the item. With 3 and 7 stored,
        // getFloor(5) stops on 3; getFloor(1) stops on head, whose get() is null and whose next()
        // reaches 3.
        for (; curItem.next!=head && comparator.compare(item,curItem.next.value)>=0; curItem=curItem.next);
        return new ItemIterator<T>(curItem);
    }

    public String toString()
    {
        String ret = "";
        Item<T> curItem = head;
        // The walk starts at the sentinel, so the text opens with its null, as in (null,3,7).
        do
        {
            if (!ret.isEmpty())
            { ret += ","; }
            ret += curItem.value;
            curItem = curItem.next;
        }
        while (curItem!=head);
        return "("+ret+")";
    }

}
