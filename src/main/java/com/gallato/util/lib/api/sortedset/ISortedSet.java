/*
 * A sorted collection that takes values and returns a two-way cursor placed at the largest value
 * not above a given one.
 */
package com.gallato.util.lib.api.sortedset;

public interface ISortedSet<T> {

    void add(T item);

    IDoubleIterator<T> getFloor(T item);
}
