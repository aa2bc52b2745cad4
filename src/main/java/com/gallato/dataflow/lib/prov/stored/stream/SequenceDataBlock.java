/*
 * Serializes and parses a block of time-stamped sequence records for one type descriptor. The
 * block also carries the sequence range it covers and the earliest and latest record times. The
 * body holds the event UUID, then the race UUID only for race blocks, then the type int. Four
 * longs follow (first, last, earliest, latest), then the length-prefixed records. The building
 * constructor sorts the records by sequence number with CollectionUtils.sortUnique and derives the
 * time bounds and the byte size from the result. The reading constructor takes the header id and
 * size to decide on the race UUID and the record byte count, then parses or skips the records.
 */
package com.gallato.dataflow.lib.prov.stored.stream;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.IDataSequenceTime;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.collection.CollectionUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Block containing sequence data
 *
 */

public class SequenceDataBlock implements Block {
    /**
     * Create new sequence data block
     * @param descriptor type descriptor
     * @param first sequence number of first element to be transmitted
     * @param last sequence number of last element to be transmitted
     * @param data data
     */

    public SequenceDataBlock(TypeDescriptor descriptor, long first, long last, Collection<DataSequenceTimeBytes> data) {
        // These start at the extremes so the first record sets both bounds; times 50, 20 and 80
        // give earliest 20 and latest 80. With no records they stay at Long.MAX_VALUE and
        // Long.MIN_VALUE, and they are written that way.
        long early = Long.MAX_VALUE;
        long late = Long.MIN_VALUE;
        int dsize = 0;
        // Bounds and size come from the list kept after sortUnique, so they match exactly what
        // toStream writes.
        List<DataSequenceTimeBytes> dataList = makeDataList(data);
        if (dataList != null) {
            for (DataSequenceTimeBytes d : dataList) {
                long t = d.getTime();
                if (t < early) {
                    early = t;
                }
                if (t > late) {
                    late = t;
                }
                // Each record adds its 4-byte length prefix and its payload.
                dsize += RECSIZE_HEADER + d.size();
            }
        }
        this.descriptor = descriptor;
        this.first = first;
        this.last = last;
        this.earliest = early;
        this.latest = late;
        this.data = dataList;
        this.dataSize = dsize;
    }

    private static List<DataSequenceTimeBytes> makeDataList(Collection<DataSequenceTimeBytes> data) {
        // Null or empty input gives null, so no records are written and dataSize stays zero.
        if (data == null || data.isEmpty()) {
            return null;
        }
        // List ordered by ascending sequence number
        List<DataSequenceTimeBytes> res = new ArrayList<DataSequenceTimeBytes>(data);
        // The sort runs on a new ArrayList, so the caller's collection keeps its own order.
        CollectionUtils.sortUnique(res, IDataSequenceTime.sequenceComparator);
        return res;
    }

    /**
     * Read block
     * @param in input stream
     * @param header block header
     * @param readAll should entire block be read
     */

    public SequenceDataBlock(DataInput in, BlockHeader header, boolean readAll) throws IOException {
        boolean hasRace = header.getId() == idEventRaceTypeSequence;
        // The header size minus the fixed fields gives the record bytes; a race block of size 100
        // has 100 - 68 = 32 record bytes.
        int dsize = header.getSize() - (hasRace ? header_size_event_race : header_size_event);
        UUID eventId = BlockIO.readUUID(in);
        UUID raceId = hasRace ? BlockIO.readUUID(in) : null;
        int type = in.readInt();
        descriptor = hasRace ? new TypeDescriptor(eventId, raceId, type) : new TypeDescriptor(eventId, type);
        // The four longs follow the type in the same order that toStream writes them.
        first = in.readLong();
        last = in.readLong();
        earliest = in.readLong();
        latest = in.readLong();

        // Without readAll, the data is null and dataSize is zero, but the range and time bounds
        // above are still read. A caller can therefore scan the block ranges without loading any
        // records.
        dataSize = readAll ? dsize : 0;
        data = readAll ? readDataRecords(in, dsize) : null;

        // A skip shorter than the record area is treated as a truncated block.
        if (!readAll && in.skipBytes(dsize) != dsize) {
            throw new IOException("Skipped too few bytes");
        }
    }

    private static List<DataSequenceTimeBytes> readDataRecords(DataInput in, int size) throws IOException {
        if (size == 0) {
            return null;
        }
        List<DataSequenceTimeBytes> data = new LinkedList<DataSequenceTimeBytes>();
        while (size > 0) {
            // Each record may claim at most the bytes left after its own length prefix.
            DataSequenceTimeBytes rec = readDataRecord(in, size - RECSIZE_HEADER);
            data.add(rec);
            size -= RECSIZE_HEADER + rec.size();
        }
        if (size < 0) {
            throw new RuntimeException("Corrupt data stream");
        }
        return data;
    }

    private static DataSequenceTimeBytes readDataRecord(DataInput in, int maxSize) throws IOException {
        int size = in.readInt();
        // Bad lengths throw a RuntimeException rather than an IOException.
        if (size < 0 || size > maxSize) {
            throw new RuntimeException("Corrupt data stream");
        }
        byte[] b = new byte[size];
        in.readFully(b);
        return new DataSequenceTimeBytes(ByteBuffer.wrap(b), size);
    }

    /**
     * Writes the length, then the payload filled by to_buffer, which is the inverse of
     * readDataRecord.
     */
    private static void writeDataRecord(DataOutput out, DataSequenceTimeBytes rec) throws IOException {
        int size = rec.size();
        out.writeInt(size);
        byte[] b = new byte[size];
        rec.to_buffer(ByteBuffer.wrap(b));
        out.write(b);
    }

    /** @inheritDoc */

    public TypeDescriptor getTypeDescriptor() {
        return descriptor;
    }

    /** @return sequence number of first element to be transmitted */

    public long getFirst() {
        return first;
    }

    /** @return sequence number of last element to be transmitted */

    public long getLast() {
        return last;
    }

    /** @return earliest timestamp for stream of type */

    public long getEarliest() {
        return earliest;
    }

    /** @return latest timestamp for stream of type */

    public long getLatest() {
        return latest;
    }

    /** @return list ordered by ascending sequence number of type-specific sequence data objects */

    public List<DataSequenceTimeBytes> getData() {
        return CollectionUtils.getNonEmptyList(data);
    }

    /** @inheritDoc */

    public int id() {
        // Race descriptors map to the race id, so the reader knows a race UUID follows.
        return descriptor.hasRace() ? idEventRaceTypeSequence : idEventTypeSequence;
    }

    /** @inheritDoc */

    public int size() {
        // The fixed part is 52 bytes, or 68 with a race UUID, plus the record bytes; the 8-byte
        // block header is excluded.
        return (descriptor.hasRace() ? header_size_event_race : header_size_event) + dataSize;
    }

    /** @inheritDoc */

    public void toStream(DataOutput out) throws IOException {
        // The fields must follow the reading constructor's order exactly.
        BlockIO.writeUUID(out, descriptor.getEvent());
        if (descriptor.hasRace()) {
            BlockIO.writeUUID(out, descriptor.getRace());
        }
        out.writeInt(descriptor.getType());
        out.writeLong(first);
        out.writeLong(last);
        out.writeLong(earliest);
        out.writeLong(latest);
        if (data != null) {
            for (DataSequenceTimeBytes d : data) {
                writeDataRecord(out, d);
            }
        }
    }

    /** @inheritDoc */
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SequenceDataBlock)) {
            return false;
        }
        SequenceDataBlock that = (SequenceDataBlock) obj;
        // The descriptor, all four longs and the record lists must all match.
        return this.descriptor.equals(that.descriptor) &&
                this.first == that.first &&
                this.last == that.last &&
                this.earliest == that.earliest &&
                this.latest == that.latest &&
                Comparators.equalObjects(this.data, that.data);
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private final TypeDescriptor descriptor;
    private final long first;
    private final long last;
    private final long earliest;
    private final long latest;
    private final List<DataSequenceTimeBytes> data; // ascending order by sequence number
    private final int dataSize;

    // Size prefix written before each data record
    private static final int RECSIZE_HEADER = 4;

    /**
     * Event UUID 16, type 4, and four 8-byte longs give 52 bytes.
     */
    private static final int header_size_event = 8 + 8 + 4 + 8 + 8 + 8 + 8;
    /**
     * Adds 16 bytes for the race UUID, giving 68.
     */
    private static final int header_size_event_race = header_size_event + 8 + 8;
}
