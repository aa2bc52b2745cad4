package com.gallato.dataflow.lib.prov.stored.stream;

import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Interface for blocks of stored data
 *
 */

public interface Block {

    /**
     * Block type tag written after the size in the block header; readers choose the block class
     * from it.
     */
    public int id();

    /**
     * Byte length of the body written by toStream, excluding the 8-byte block header.
     */
    public int size();

    void toStream(DataOutput out) throws IOException;

    /**
     * ID of event latest block type
     */
    public final static int idEventTypeLatest = 1;

    /**
     * ID of event sequence block type
     */
    public final static int idEventTypeSequence = 2;

    /**
     * ID of event race latest block type
     */
    public final static int idEventRaceTypeLatest = 5;

    /**
     * ID of event race sequence block type
     */
    public final static int idEventRaceTypeSequence = 6;

    public TypeDescriptor getTypeDescriptor();
}
