/*
 * Serves stored-data requests that arrive on a server message socket. Each request is passed to an
 * IStoredDataProvider, and the provider's answer is sent back to the client that asked. readRecord
 * answers sign-ins itself; for other records it picks the request kind from the record id and
 * calls a private handler. That handler gives the provider a one-shot callback that wraps the
 * result in the matching reply record, carrying the request's reference number, and sends it to
 * the captured client id. Nothing here waits for the answer: the reply goes out whenever the
 * provider invokes the callback.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.simple;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.GallaToDefaultConfiguration;
import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.protocol.SignIn;
import com.gallato.data.lib.api.provider.ILatestDataCallback;
import com.gallato.data.lib.api.provider.ISequenceDataCallback;
import com.gallato.data.lib.api.provider.ISequenceIntervalCallback;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.prov.stored.tcp.StoredRecordFactory;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetControlsByCourseArea;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetEvent;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetRace;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceNumber;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutControlsByCourseArea;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutEvent;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutRace;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceNumber;
import com.gallato.message.system.lib.api.MessageSystemLocator;
import com.gallato.message.system.lib.api.common.Utils;
import com.gallato.message.system.lib.api.server.IAckProcessed;
import com.gallato.message.system.lib.api.server.IServerRecordCallback;
import com.gallato.message.system.lib.api.server.IServerSocket;
import com.gallato.message.system.lib.api.server.IServerStateCallback;
import com.gallato.model.server.lib.api.IEvent;
import com.gallato.model.server.lib.api.IRace;
import com.gallato.util.lib.api.autolog.Logger;

public class StoredDataServerTCP implements IServerStateCallback, IServerRecordCallback {
    private final static Logger LOGGER = Logger.getLogger(StoredDataServerTCP.class);
    private final IServerSocket serverSocket;
    private final IStoredDataProvider storedDataProvider;

    /**
     * workerCount is passed through to the socket factory. This instance acts as both state and
     * record callback, and StoredRecordFactory decodes incoming records into the Get classes that
     * readRecord casts to.
     */
    public StoredDataServerTCP(String serviceName, int port, int workerCount, IStoredDataProvider storedDataProvider) {
        super();
        this.storedDataProvider = storedDataProvider;
        this.serverSocket = MessageSystemLocator.getServerSocketFactory().createServerSocket(
                serviceName,
                port,
                workerCount,
                this,
                this,
                new StoredRecordFactory());
    }

    @Override
    public void connected(int id) {
    }

    @Override
    public void disconnected(int id) {
    }

    @Override
    public void readRecord(int clientId, IRecord record, IAckProcessed ap) {
        // sign-in records are answered directly
        if (record.getHeader().getId() == GallaToProtocol.Major.SignIn) {
            // A sign-in is matched on the full id rather than the masked group. It is answered
            // with a SignIn naming this side "dataserver", echoing the client's identifier and
            // custom value, and giving the default keep-alive. The return keeps it out of the
            // switch below.
            final SignIn signIn = (SignIn) record;
            serverSocket.sendMessage(clientId, new SignIn(
                    "dataserver",
                    signIn.get_identifier(),
                    signIn.custom(),
                    GallaToDefaultConfiguration.DEFAULT_KEEPALIVE));
            return;
        }
        // dispatch on the record group (upper bits of the record id)
        switch (record.getHeader().getId() & ~0xfffff) {
            // As on the client side, the low 20 bits that hold the reference number are masked
            // off, so every request of one kind lands on one case value.
            case 538968064:
                getSequenceDataCallback(clientId, (GetSequenceData) record);
                break;
            case 540016640:
                getLatestDataCallback(clientId, (GetLatestData) record);
                break;
            case 545259520:
                getSequenceNumberCallback(clientId, (GetSequenceNumber) record);
                break;
            case 547356672:
                getEvent(clientId, (GetEvent) record);
                break;
            case 548405248:
                getRace(clientId, (GetRace) record);
                break;
            case 551550976:
                getControlsByCourseArea(clientId, (GetControlsByCourseArea) record);
                break;
            default:
                // Unknown groups are only logged. No reply is sent, so a client callback waiting
                // on such a request gets nothing from this server.
                LOGGER.error(Utils.getUnknownRecordMessage(record.getHeader()));
        }

    }

    /**
     * The request's reference number is copied into the reply so that the client can match it to
     * the callback it stored. The clientId captured by the anonymous class routes the reply back
     * to the connection that asked.
     */
    private void getSequenceNumberCallback(int clientId, GetSequenceNumber request) {
        this.storedDataProvider.getSequenceInterval(request.getDescriptor(), request.getFromTime(),
                request.getToTime(), new ISequenceIntervalCallback() {
                    @Override
                    public void setSequenceInterval(SequenceNumberResult result) {
                        serverSocket.sendMessage(clientId, new PutSequenceNumber(request.getRefNum(), result));
                    }
                });
    }

    /**
     * Forwards the intervals, first sequence number and max count unchanged. The reply reuses the
     * request's reference number in the same way.
     */
    private void getSequenceDataCallback(int clientId, GetSequenceData request) {
        this.storedDataProvider.getSequenceData(request.getDescriptor(), request.getIntervals(), request.getFirstSequenceNumber(),
                request.getMaxCount(), new ISequenceDataCallback() {
                    @Override
                    public void setSequenceData(SequenceDataResult result) {
                        serverSocket.sendMessage(clientId, new PutSequenceData(request.getRefNum(), result));
                    }
                });
    }

    /**
     * Only the descriptor from the request reaches the provider; the object id list passed on is
     * null.
     */
    private void getLatestDataCallback(int clientId, GetLatestData request) {
        this.storedDataProvider.getLatestData(request.getDescriptor(), null, new ILatestDataCallback() {
            @Override
            public void setLatestData(LatestDataResult result) {
                serverSocket.sendMessage(clientId, new PutLatestData(request.getRefNum(), result));
            }
        });
    }
    /**
     * Event lookups return a single IEvent, which is wrapped with the request's reference number
     * in a PutEvent.
     */
    private void getEvent(int clientId, GetEvent request) {
        this.storedDataProvider.getEvent(request.getEventId(), new IStoredDataProvider.IEventCallback() {
            @Override
            public void setEvent(IEvent event) {
                serverSocket.sendMessage(clientId, new PutEvent(request.getRefNum(), event));
            }
        });
    }
    private void getRace(int clientId, GetRace request) {
        this.storedDataProvider.getRace(request.getEventId(), request.getRaceId(), new IStoredDataProvider.IRaceCallback() {
            @Override
            public void setRace(IEvent event, IRace race) {
                serverSocket.sendMessage(clientId, new PutRace(request.getRefNum(), event, race));
            }
        });
    }
    private void getControlsByCourseArea(int clientId, GetControlsByCourseArea request) {
        // The reply repeats the event id and course area id from the request, alongside the
        // control point ids the provider returns.
        this.storedDataProvider.getControlsByCourseArea(request.getEventId(), request.getCourseAreaId(),
                controlPointIds -> serverSocket.sendMessage(clientId, new PutControlsByCourseArea(request.getRefNum(), request.getEventId(), request.getCourseAreaId(), controlPointIds)));
    }
}
