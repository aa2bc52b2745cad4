package com.gallato.dataflow.lib.prov.live.server;

import java.util.BitSet;

/**
 * Hands out the smallest handle not in use.
 */
public class HandleSet {

    private final BitSet used = new BitSet();

    public int newHandle() {
        // With 0, 1 and 2 in use and 1 freed, the next handle is 1.
        int handle = used.nextClearBit(0);
        used.set(handle);
        return handle;
    }

    public void freeHandle(int handle) {
        used.clear(handle);
    }
}
