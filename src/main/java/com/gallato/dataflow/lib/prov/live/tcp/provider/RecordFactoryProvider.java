/*
 * Decodes each incoming record for the live TCP client below, which uses it as its reader's
 * factory. fromBuffer masks the header id down to its high 16 bits, compares the result with the
 * constants in GallaToProtocol.Major and builds the matching protocol or data-server record from
 * the buffer. It covers the session records (sign-in, ping request and reply, shutdown, UTC time)
 * as well as the data records, so one factory serves the whole connection.
 */
package com.gallato.dataflow.lib.prov.live.tcp.provider;

import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.data.lib.api.GallaToProtocol;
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

public class RecordFactoryProvider extends AbstractRecordFactory {

    @Override
    public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer) {
        // The Major constants serve as case labels, so they must be compile-time int constants and
        // pairwise distinct. Ids whose major part is not listed give null, leaving the caller to
        // decide how to treat an unknown record.
        switch (header.getId() & 0xFFFF0000) {
            case GallaToProtocol.Major.SignIn:
                return new SignIn(header, buffer);
            case GallaToProtocol.Major.PING_REQUEST:
                return new PingRequest(buffer);
            case GallaToProtocol.Major.PING_REPLY:
                return new PingReply(buffer);
            case GallaToProtocol.Major.Shutdown:
                return Shutdown.create(header, buffer);
            case GallaToProtocol.Major.Message:
                return new Message(header, buffer);
            case GallaToProtocol.Major.HandleAlias:
                return new HandleAlias(buffer);
            case GallaToProtocol.Major.CONNECTION_STATUS:
                return new ConnectionStatus(buffer);
            case GallaToProtocol.Major.EventRaceWithData:
                return new EventRaceWithData(header, buffer);
            case GallaToProtocol.Major.EventWithData:
                return new EventWithData(header, buffer);
            case GallaToProtocol.Major.HandleWithData:
                return new HandleWithData(header, buffer);
            case GallaToProtocol.Major.LIVE_DATA_RESPONSE:
                return LiveDataRequestResponse.create(header, buffer);
            case GallaToProtocol.Major.UTCTime:
                return new UTCTime(buffer);
        }

        return null;
    }

}
