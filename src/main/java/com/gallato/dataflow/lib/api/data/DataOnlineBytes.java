package com.gallato.dataflow.lib.api.data;

import java.nio.ByteBuffer;

/**
 * One online value as it came live; online values are passed on, never stored.
 */
public class DataOnlineBytes {

    private final byte[] bytes;

    // Reads length bytes from the buffer
    public DataOnlineBytes(ByteBuffer buffer, int length) {
        // If fewer than length bytes remain, get throws BufferUnderflowException. A negative
        // length makes the array allocation throw.
        bytes = new byte[length];
        buffer.get(bytes);
    }

    public byte[] getBytes() {
        // Returns the array itself, so callers share the stored bytes.
        return bytes;
    }
}
