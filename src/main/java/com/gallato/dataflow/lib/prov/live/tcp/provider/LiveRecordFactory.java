/*
 * Turns raw live-data records into typed record objects for the IO layer. getMajorNumbers reports
 * the major ids built in the constructor. read picks a record class from the top 16 bits of a
 * header's id and hands it the buffer. Some classes also receive the header, and
 * LiveDataRequestResponse is built through its static create method.
 */
package com.gallato.dataflow.lib.prov.live.tcp.provider;

import com.gallato.asio.lib.spi.record.IRecordFactory;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.dataserver.ConnectionStatus;
import com.gallato.data.lib.api.dataserver.EventRaceWithData;
import com.gallato.data.lib.api.dataserver.EventWithData;
import com.gallato.data.lib.api.dataserver.HandleAlias;
import com.gallato.data.lib.api.dataserver.HandleWithData;
import com.gallato.data.lib.api.dataserver.LiveDataRequest;
import com.gallato.data.lib.api.dataserver.LiveDataRequestResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LiveRecordFactory implements IRecordFactory {
    /**
     * Filled once in the constructor; getMajorNumbers returns this same list object rather than a
     * copy.
     */
    private List<Integer> majorNumbers = null;

    public LiveRecordFactory() {
        majorNumbers = new ArrayList<Integer>();
        majorNumbers.add(50331648);
        majorNumbers.add(268435456);
        majorNumbers.add(285212672);
        majorNumbers.add(301989888);
        majorNumbers.add(553648128);
    }

    /* (non-Javadoc)
     * @see com.gallato.asio.lib.spi.record.IRecordFactory#getMajorNumbers()
     */
    @Override
    public List<Integer> getMajorNumbers() {
        return majorNumbers;
    }

    /* (non-Javadoc)
     * @see com.gallato.asio.lib.spi.record.IRecordFactory#read(com.gallato.data.lib.api.IRecordHeader, java.nio.ByteBuffer)
     */
    @Override
    public IRecord read(IRecordHeader recordHeader, ByteBuffer byteBuffer) {
        // Masking with 0xFFFF0000 keeps only the high 16 bits, so every id with the same major
        // part maps to one class whatever its low 16 bits hold. An id whose masked value matches
        // no case falls through to return null.
        switch (recordHeader.getId() & 0xFFFF0000) {
            case 556793856:
                return new ConnectionStatus(byteBuffer);
            case 50331648:
                return new HandleAlias(byteBuffer);
            case 268435456:
                return new EventRaceWithData(recordHeader, byteBuffer);
            case 285212672:
                return new EventWithData(recordHeader, byteBuffer);
            case 301989888:
                return new HandleWithData(recordHeader, byteBuffer);
            case 555745280:
                return LiveDataRequestResponse.create(recordHeader, byteBuffer);
            case 554696704:
                return new LiveDataRequest(byteBuffer);
        }

        return null;
    }
}
