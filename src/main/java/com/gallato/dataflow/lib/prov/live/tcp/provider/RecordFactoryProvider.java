package com.gallato.dataflow.lib.prov.live.tcp.provider;

import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.dataserver.ConnectionStatus;
import com.gallato.data.lib.api.dataserver.EventRaceWithData;
import com.gallato.data.lib.api.dataserver.EventWithData;
import com.gallato.data.lib.api.dataserver.HandleAlias;
import com.gallato.data.lib.api.dataserver.HandleWithData;
import com.gallato.data.lib.api.dataserver.LiveDataRequestResponse;
import com.gallato.data.lib.api.device.Message;
import com.gallato.data.lib.api.protocol.AbstractRecordFactory;
import com.gallato.data.lib.api.protocol.PingReply;
import com.gallato.data.lib.api.protocol.PingRequest;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.data.lib.api.protocol.SignIn;
import com.gallato.data.lib.api.protocol.UTCTime;

import java.nio.ByteBuffer;

/**
 * Builds records for the client connection: sign-in, ping, shutdown and time records, plus the
 * live data record types.
 */
public class RecordFactoryProvider extends AbstractRecordFactory {

    @Override
    public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer) {
        // Only the high 16 bits pick the type, so the low 16 bits of an id never change which
        // constructor runs.
        switch (header.getId() & 0xFFFF0000) {
            case 16777216:
                return new SignIn(header, buffer);
            case 167772160:
                return new PingRequest(buffer);
            case 184549376:
                return new PingReply(buffer);
            case 33554432:
                // Shutdown is built through a static create method rather than a constructor,
                // unlike most cases here.
                return Shutdown.create(header, buffer);
            case 822083584:
                return new Message(header, buffer);
            case 50331648:
                return new HandleAlias(buffer);
            case 556793856:
                return new ConnectionStatus(buffer);
            case 268435456:
                return new EventRaceWithData(header, buffer);
            case 285212672:
                return new EventWithData(header, buffer);
            case 301989888:
                return new HandleWithData(header, buffer);
            case 555745280:
                return LiveDataRequestResponse.create(header, buffer);
            case 100663296:
                return new UTCTime(buffer);
        }

        // A null return means the id is unknown. The client's read handler logs a null record and
        // ignores it when connected.
        return null;
    }

}
