/*
 * Holds the eight-byte prefix written before each block: a size int, then an id int. It is read
 * from a stream or taken from a block, and written back in that same order.
 */
package com.gallato.dataflow.lib.prov.stored.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BlockHeader {

    public BlockHeader(DataInput in) throws IOException {
        size = in.readInt();
        id = in.readInt();
    }

    public BlockHeader(Block db) {
        size = db.size();
        id = db.id();
    }

    public int getSize() {
        return size;
    }

    public int getId() {
         return id;
    }

    public void toStream(DataOutput out) throws IOException {
        out.writeInt(size);
        out.writeInt(id);
    }

    private final int id;

    private final int size;

    public static final int headerSize = 8;
}
