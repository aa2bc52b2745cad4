/*
 * A cursor that reads the current value and moves one step forward or back through an ordered
 * sequence.
 */
package com.gallato.util.lib.api.sortedset;

public interface IDoubleIterator<T> {
    T get();

    void next();

    void prev();
}
