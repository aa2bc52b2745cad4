package com.gallato.dataflow.lib.api.data;

import java.nio.ByteBuffer;

/**
 * An online message: its bytes start with the message kind (4 bytes), one of the GMS kinds of
 * {@link DataTypes}.
 */
public class DataOnlineMessage {

    private final int kind;

    public DataOnlineMessage(DataOnlineBytes online) {
        // Reads the first four bytes big-endian, which is ByteBuffer's default. Fewer than four
        // bytes throws BufferUnderflowException.
        kind = ByteBuffer.wrap(online.getBytes()).getInt();
    }

    public int getKind() {
        return kind;
    }
}
