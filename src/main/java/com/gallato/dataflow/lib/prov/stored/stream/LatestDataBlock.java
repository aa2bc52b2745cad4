/*
 * Serializes and parses a block of latest-value records for one type descriptor. The body holds
 * the event UUID, then the race UUID only for race blocks, then the type int, then records that
 * each carry a four-byte length prefix. size() counts only the body; BlockIO writes it into the
 * header before the body. The reading constructor uses the header id to tell whether a race UUID
 * follows. It uses the header size to know how many record bytes remain, and then either parses or
 * skips them.
 */
package com.gallato.dataflow.lib.prov.stored.stream;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.IDataLatest;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.collection.CollectionUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Block containing latest data
 *
 */

public class LatestDataBlock implements Block {
    /**
     * Create new latest data block
     * @param descriptor type descriptor
     * @param data data
     */
    public LatestDataBlock(TypeDescriptor descriptor, Collection<DataLatestBytes> data) {
        // Only record bytes are counted here: each record adds its four-byte prefix plus its
        // payload, so records of 10 and 6 bytes give 4+10+4+6 = 24.
        int dsize = 0;
        if (data != null) {
            for (IDataLatest d : data) {
                dsize += RECSIZE_HEADER + d.size();
            }
        }
        this.descriptor = descriptor;
        this.data = data;
        dataSize = dsize;
    }

    /**
     * Read block
     * @param in input stream
     * @param header block header
     * @param readAll should entire block be read
     */
    public LatestDataBlock(DataInput in, BlockHeader header, boolean readAll) throws IOException {
        boolean hasRace = header.getId() == idEventRaceTypeLatest;
        // The header size minus the fixed fields leaves the record bytes; a race block of size 60
        // has 60 - 36 = 24 record bytes.
        int dsize = header.getSize() - (hasRace ? header_size_event_race : header_size_event);
        UUID eventId = BlockIO.readUUID(in);
        UUID raceId = hasRace ? BlockIO.readUUID(in) : null;
        int type = in.readInt();
        descriptor = hasRace ? new TypeDescriptor(eventId, raceId, type) : new TypeDescriptor(eventId, type);
        // Without readAll, data is null and dataSize is zero, so size() reports only the fixed
        // part and toStream writes no records.
        dataSize = readAll ? dsize : 0;
        data = readAll ? readDataRecords(in, dsize) : null;

        if (!readAll) {
            // skipBytes may skip fewer bytes than asked, so a short count is treated as a
            // truncated block.
            int sz = in.skipBytes(dsize);
            if (sz < dsize) {
                throw new IOException("Skipped too few bytes");
            }
        }
    }

    private static List<DataLatestBytes> readDataRecords(DataInput in, int size) throws IOException {
        // An empty record area yields null rather than a list, the same as a block built from null
        // data.
        if (size == 0) {
            return null;
        }
        List<DataLatestBytes> data = new LinkedList<DataLatestBytes>();
        while (size > 0) {
            // Each record may claim at most the bytes left after its own prefix, so it cannot run
            // past the declared block size.
            DataLatestBytes rec = readDataRecord(in, size - RECSIZE_HEADER);
            data.add(rec);
            size -= RECSIZE_HEADER + rec.size();
        }
        if (size < 0) {
            throw new RuntimeException("Corrupt data stream");
        }
        return data;
    }

    private static DataLatestBytes readDataRecord(DataInput in, int maxSize) throws IOException {
        int size = in.readInt();
        // Bad lengths throw a RuntimeException, which is not an IOException, so callers that catch
        // only IOException will not catch it.
        if (size < 0 || size > maxSize) {
            throw new RuntimeException("Corrupt data stream");
        }
        byte[] b = new byte[size];
        in.readFully(b);
        return new DataLatestBytes(ByteBuffer.wrap(b), size);
    }

    /**
     * Writes the length first, then exactly that many bytes filled by to_buffer, which is the
     * layout readDataRecord expects.
     */
    private static void writeDataRecord(DataOutput out, IDataLatest rec) throws IOException {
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

    /** @return collection of type-specific latest data objects */

    public Collection<DataLatestBytes> getData() {
        return CollectionUtils.getNonEmptyCollection(data);
    }

    /** @inheritDoc */

    public int id() {
        // The id follows from whether the descriptor has a race; the reader relies on it to expect
        // the race UUID.
        return descriptor.hasRace() ? idEventRaceTypeLatest : idEventTypeLatest;
    }

    /** @inheritDoc */

    public int size() {
        // The fixed part is 20 bytes, or 36 with a race UUID, plus the record bytes; the 8-byte
        // block header is not included.
        return (descriptor.hasRace() ? header_size_event_race : header_size_event) + dataSize;
    }

    /** @inheritDoc */

    public void toStream(DataOutput out) throws IOException {
        // The field order must match the reading constructor: event, optional race, type, then
        // records.
        BlockIO.writeUUID(out, descriptor.getEvent());
        if (descriptor.hasRace()) {
            BlockIO.writeUUID(out, descriptor.getRace());
        }
        out.writeInt(descriptor.getType());
        if (data != null) {
            for (IDataLatest d : data) {
                writeDataRecord(out, d);
            }
        }
    }

    /** @inheritDoc */

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LatestDataBlock)) {
            return false;
        }
        LatestDataBlock that = (LatestDataBlock) obj;
        // A block read with readAll false holds null data, and that null is what gets compared
        // here.
        return this.descriptor.equals(that.descriptor) &&
                Comparators.equalObjects(this.data, that.data);
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    private final TypeDescriptor descriptor;
    private final Collection<DataLatestBytes> data;
    private final int dataSize;

    // Size prefix written before each data record
    private static final int RECSIZE_HEADER = 4;

    /**
     * Two 8-byte UUID halves plus the 4-byte type int.
     */
    private static final int header_size_event = 8 + 8 + 4;
    /**
     * Adds the 16-byte race UUID.
     */
    private static final int header_size_event_race = header_size_event + 8 + 8;
}
