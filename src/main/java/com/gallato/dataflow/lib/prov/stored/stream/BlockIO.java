package com.gallato.dataflow.lib.prov.stored.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

/**
 * IO for data blocks. This file contains the definition of the ordered stream format.
 *
 */

public class BlockIO {

    /**
     * A null date is written as 0, so a real date at epoch millisecond 0 reads back as null.
     */
    public static void writeDate(DataOutput out, Date date) throws IOException {
        out.writeLong(date == null ? 0 : date.getTime());
    }

    public static Date readDate(DataInput in) throws IOException {
        long time = in.readLong();
        return time == 0 ? null : new Date(time);
    }

    /**
     * @param size String size in bytes
     */
    public static String readString(DataInput in, int size) throws IOException {
        // A size of 0 yields null rather than an empty string. Bytes are decoded with the platform
        // default charset.
        if (size != 0) {
            byte[] buffer = new byte[size];
            in.readFully(buffer);
            return new String(buffer);
        }
        else {
            return null;
        }
    }

    public static void writeUUID(DataOutput out, UUID uuid) throws IOException {
        out.writeLong(uuid.getMostSignificantBits());
        out.writeLong(uuid.getLeastSignificantBits());
    }

    public static UUID readUUID(DataInput in) throws IOException {
        long msb = in.readLong();
        long lsb = in.readLong();
        return new UUID(msb, lsb);
    }

    /**
     * The header is built from block.size() before the body is written, so size() must equal the
     * exact byte count of toStream.
     */
    public static void writeBlock(DataOutput out, Block block) throws IOException {
        (new BlockHeader(block)).toStream(out);
        block.toStream(out);
    }

    /**
     * Read block
     * @param in input stream
     * @param header block header indicating block type and size
     * @param readAll should block be read entirely
     * @return block or null for corrupt block
     */

    public static Block readBlock(DataInput in, BlockHeader header, boolean readAll) throws IOException {

        int size = header.getSize();

        // Rejects non-positive sizes and anything over 1 GiB (1024*1024*1024 bytes) as corrupt
        // before any body bytes are read.
        if (size <= 0 || size > 1024*1024*1024) {
            return null;
        }

        // Unknown ids return null with the body still unread, so the stream position is left at
        // the start of that body.
        switch (header.getId()) {
            case Block.idEventTypeSequence:
            case Block.idEventRaceTypeSequence:
                return new SequenceDataBlock(in, header, readAll);
            case Block.idEventTypeLatest:
            case Block.idEventRaceTypeLatest:
                return new LatestDataBlock(in, header, readAll);
            default:
                return null;
        }
    }
}
