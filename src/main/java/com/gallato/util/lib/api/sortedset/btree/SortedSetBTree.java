/*
 * A sorted set whose values sit in one circular doubly linked chain under a null-valued head,
 * indexed by a B-tree of NodeInternal and NodeExternal nodes. add first tries to insert under the
 * shared read lock without splitting. If a leaf is full, it repeats the add under the exclusive
 * write lock, where leaves and internal nodes may split and the root may grow. getFloor returns a
 * cursor into the chain.
 */
package com.gallato.util.lib.api.sortedset.btree;

import com.gallato.util.lib.api.sortedset.IDoubleIterator;
import com.gallato.util.lib.api.sortedset.ISortedSet;

import java.util.Comparator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SortedSetBTree<T> implements ISortedSet<T>
{
    /**
     * Size limits above which a leaf or an internal node splits in half; a leaf's count includes
     * the head when it holds it.
     */
    protected static final int maxNodesExternal = 200;
    protected static final int maxNodesInternal = 200;

    private final ReadWriteLock globalReadWriteLock = new ReentrantReadWriteLock();
    private final DataItem<T> head = new DataItem<T>(null,null,null);
    private Node<T> root;

    public SortedSetBTree(Comparator<? super T> comparator)
    {
        // The first root is a leaf over the head alone, counted as size 1, so its lowest value is
        // null.
        root = new NodeExternal<T>(head,1,comparator);
        head.prev = head.next = head;
    }

    private boolean addNoExpand(T value)
    {
        Lock readLock = globalReadWriteLock.readLock();
        readLock.lock();
        // Many threads can add at once here, because leaves serialise their own changes and no
        // structure above them changes under the read lock.
        try {return root.addNoExpand(value);} finally {readLock.unlock();}
    }

    private void addMayExpand(T value)
    {
        Lock writeLock = globalReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            Node<T> newNode = root.addMayExpand(value);
            // A split root becomes the left child of a new two-child root, so every leaf stays at
            // the same depth.
            if (newNode!=null) {root = new NodeInternal<T>(root,newNode,root.comparator);}
        }
        finally {writeLock.unlock();}
    }

    public void add(T value)
    {
        // Between the two phases another thread may add the same value, and the second attempt
        // then finds the duplicate and ignores it.
        if (!addNoExpand(value)) {addMayExpand(value);}
    }

    public IDoubleIterator<T> getFloor(T item)
    {
        Lock lock = globalReadWriteLock.readLock();
        lock.lock();
        // The cursor is used after the lock is released, so it relies on the chain links being
        // volatile.
        try {return new ItemIterator<T>(root.getFloor(item));} finally {lock.unlock();}
    }

    public String toString()
    {
        Lock lock = globalReadWriteLock.readLock();
        lock.lock();
        try {return root.toString();} finally {lock.unlock();}
    }

}
