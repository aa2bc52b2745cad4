/*
 * Turns stored-data requests into request records sent over a client message socket, and routes
 * each reply record back to the callback that asked for it. Every request method takes the next
 * reference number for its kind, stores the callback under that number in the kind's map, and then
 * sends the record. The same object is registered as the socket's record and state callback, so
 * replies come in through received. received picks the kind from the record id, and the matching
 * private handler removes the callback and invokes it once with the reply's payload.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.simple;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.protocol.Ack;
import com.gallato.data.lib.api.provider.ILatestDataCallback;
import com.gallato.data.lib.api.provider.ISequenceDataCallback;
import com.gallato.data.lib.api.provider.ISequenceIntervalCallback;
import com.gallato.dataflow.lib.api.stored.AbstractStoreDataProvider;
import com.gallato.dataflow.lib.prov.stored.tcp.StoredRecordFactory;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetBase;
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
import com.gallato.message.system.lib.api.client.IClientRecordCallback;
import com.gallato.message.system.lib.api.client.IClientSocket;
import com.gallato.message.system.lib.api.client.IClientStateCallback;
import com.gallato.util.lib.api.IntIntervals;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements both client callback interfaces so that the socket built in the constructor reports
 * incoming records and connection changes back to this instance.
 */
public class StoredDataProviderTCP extends AbstractStoreDataProvider implements IClientRecordCallback, IClientStateCallback {

    private final IClientSocket clientSocket;
    /**
     * This is the last reference number handed out for sequence interval requests. It is read and
     * written only while holding the sequenceIntervalCallbacks lock.
     */
    private int sequenceIntervalNumber;
    /**
     * Each request kind has its own counter and map, guarded by the map's monitor, so reference
     * numbers are unique only within one kind; the same number can be live in two maps at once.
     * A counter runs from 1 to 0xfffff, the 20 bits the record id has for it, then starts again.
     */
    private final Map<Integer, ISequenceIntervalCallback> sequenceIntervalCallbacks = new HashMap<>();
    /**
     * Each counter below pairs with the map after it and changes only under that map's lock, in
     * the same way as the sequence interval pair above.
     */
    private int sequenceDataNumber;
    private final Map<Integer, ISequenceDataCallback> sequenceDataCallbacks = new HashMap<>();
    private int latestDataNumber;
    private final Map<Integer, ILatestDataCallback> latestDataCallbacks = new HashMap<>();
    private int raceDataNumber;
    private final Map<Integer, IRaceCallback> raceCallbacks = new HashMap<>();
    private int eventDataNumber;
    private final Map<Integer, IEventCallback> eventCallbacks = new HashMap<>();
    private int controlsByCourseAreaNumber;
    private final Map<Integer, IControlIdsCallback> controlIdsCallbacks = new HashMap<>();

    /**
     * Casts addrPort to InetSocketAddress, so any other SocketAddress type throws
     * ClassCastException; the host name and port for the socket come from it. This instance is
     * passed twice, as record callback and as state callback, and the lambda discards the queue
     * counts the socket reports.
     */
    public StoredDataProviderTCP(String serviceName, SocketAddress addrPort) {
        super();
        this.clientSocket = MessageSystemLocator.getClientSocketFactory().createClientSocket(
                serviceName,
                false,
                false,
                ((InetSocketAddress)addrPort).getHostName(),
                ((InetSocketAddress)addrPort).getPort(),
                this,
                this,
                (total, notsent, outdated, ackQueue, devicesQueue) -> {},
                new StoredRecordFactory());
    }

    @Override
    public String getIdentifier() {
        return null;
    }

    @Override
    public String getRequestStatus(boolean reset) {
        return null;
    }

    @Override
    public void getSequenceInterval(TypeDescriptor descriptor, long fromTimeStamp, long toTimeStamp, ISequenceIntervalCallback sequenceIntervalCallback) {
        // A zero at either end is treated as no range. The callback is then answered at once with
        // the empty result on the caller's thread, nothing is sent, and no reference number is
        // used.
        if(fromTimeStamp != 0l && toTimeStamp != 0l) {
            final GetSequenceNumber getSequenceNumber = new GetSequenceNumber(descriptor, fromTimeStamp, toTimeStamp, sequenceIntervalCallback);
            synchronized (sequenceIntervalCallbacks) {
                // The number is taken and the callback stored under the same lock, so two
                // concurrent callers cannot get the same number. The callback is also in the map
                // before the record goes out, so even an immediate reply finds it.
                getSequenceNumber.setRefNum(sequenceIntervalNumber = GetBase.nextRefNum(sequenceIntervalNumber));
                sequenceIntervalCallbacks.put(sequenceIntervalNumber, sequenceIntervalCallback);
            }
            // Sent outside the lock, so a slow send does not block other requests of this kind or
            // the reply handler, which needs the same lock to remove the entry.
            clientSocket.sendMessage(getSequenceNumber);
        } else {
            sequenceIntervalCallback.setSequenceInterval(SequenceNumberResult.empty);
        }
    }

    @Override
    public void getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, Integer startSequenceNumber, int maxCount, ISequenceDataCallback sequenceDataCallback) {
        final GetSequenceData getSequenceData = new GetSequenceData(descriptor, intervals, startSequenceNumber, maxCount, null);
        synchronized (sequenceDataCallbacks) {
            // Follows the same steps as getSequenceInterval: take a number and store the callback
            // together under the lock, then send.
            getSequenceData.setRefNum(sequenceDataNumber = GetBase.nextRefNum(sequenceDataNumber));
            sequenceDataCallbacks.put(sequenceDataNumber, sequenceDataCallback);
        }
        clientSocket.sendMessage(getSequenceData);
    }

    @Override
    public void getLatestData(TypeDescriptor descriptor, List<UUID> objectIds, ILatestDataCallback latestDataCallback) {
        final GetLatestData getLatestData = new GetLatestData(descriptor, latestDataCallback);
        synchronized (latestDataCallbacks) {
            // Takes the number and stores the entry together, so the number on the record is the
            // key the reply handler will look up.
            getLatestData.setRefNum(latestDataNumber = GetBase.nextRefNum(latestDataNumber));
            latestDataCallbacks.put(latestDataNumber, latestDataCallback);
        }
        clientSocket.sendMessage(getLatestData);
    }

    @Override
    public void receivedAck(Ack ack) {
    }

    /**
     * Masking with ~0xfffff clears the low 20 bits, which hold the reference number. For example,
     * an id of 542113797 becomes 542113792 and takes the first case. An id that matches no case
     * falls through the switch, and the record is dropped without a reply to anyone. Each cast
     * expects the record factory to have built that class for that id group; a mismatch throws
     * ClassCastException.
     */
    @Override
    public void received(IRecord record) {
        // dispatch on the record group (upper bits of the record id)
        switch (record.getHeader().getId() & ~0xfffff) {
            case 542113792:
                getSequenceDataCallback((PutSequenceData)record);
                break;
            case 543162368:
                getLatestDataCallback((PutLatestData)record);
                break;
            case 546308096:
                getSequenceIntervalCallback((PutSequenceNumber)record);
                break;
            case 549453824:
                getEventCallback((PutEvent)record);
                break;
            case 550502400:
                getRaceCallback((PutRace)record);
                break;
            case 552599552:
                getControlsByCourseAreaCallback((PutControlsByCourseArea)record);
                break;
        }
    }

    /**
     * A reply whose number has no entry, such as a repeated reply for an already answered request,
     * finds null here and is ignored.
     */
    private void getSequenceIntervalCallback(PutSequenceNumber record) {
        final ISequenceIntervalCallback sequenceIntervalCallback;
        // Only the lookup holds the lock; the callback runs outside it so it can issue new
        // requests without deadlock. The entry is taken out, as each request gets one reply.
        synchronized (sequenceIntervalCallbacks) {
            sequenceIntervalCallback = sequenceIntervalCallbacks.remove(record.getRefNum());
        }
        if (sequenceIntervalCallback != null) {
            sequenceIntervalCallback.setSequenceInterval(record.getData());
        }
    }

    /**
     * Works like getSequenceIntervalCallback, against the sequence data map.
     */
    private void getSequenceDataCallback(PutSequenceData record) {
        final ISequenceDataCallback sequenceDataCallback;
        synchronized (sequenceDataCallbacks) {
            sequenceDataCallback = sequenceDataCallbacks.remove(record.getRefNum());
        }
        if (sequenceDataCallback != null) {
            sequenceDataCallback.setSequenceData(record.getData());
        }
    }

    private void getLatestDataCallback(PutLatestData record) {
        final ILatestDataCallback latestDataCallback;
        synchronized (latestDataCallbacks) {
            latestDataCallback = latestDataCallbacks.remove(record.getRefNum());
        }
        if (latestDataCallback != null) {
            latestDataCallback.setLatestData(record.getData());
        }
    }

    /**
     * Passes the event from the reply record to the callback registered by getEvent.
     */
    private void getEventCallback(PutEvent record) {
        final IEventCallback eventCallback;
        synchronized (eventCallbacks) {
            eventCallback = eventCallbacks.remove(record.getRefNum());
        }
        if (eventCallback != null) {
            eventCallback.setEvent(record.getEvent());
        }
    }

    /**
     * The race reply carries the event as well as the race, and both go to the callback.
     */
    private void getRaceCallback(PutRace record) {
        final IRaceCallback raceCallback;
        synchronized (raceCallbacks) {
            raceCallback = raceCallbacks.remove(record.getRefNum());
        }
        if (raceCallback != null) {
            raceCallback.setRace(record.getEvent(), record.getRace());
        }
    }

    /**
     * Hands only the control point ids to the callback, although the reply record is built with
     * the event id and course area id as well.
     */
    private void getControlsByCourseAreaCallback(PutControlsByCourseArea record) {
        final IControlIdsCallback controlIdsCallback;
        synchronized (controlIdsCallbacks) {
            controlIdsCallback = controlIdsCallbacks.remove(record.getRefNum());
        }
        if (controlIdsCallback != null) {
            controlIdsCallback.setControlIds(record.getControlPointIds());
        }
    }

    @Override
    public void connected() {
    }

    @Override
    public void disconnected(Exception cause) {
    }

    @Override
    public void getEvent(UUID eventId, IEventCallback eventCallback) {
        final GetEvent getEvent;
        synchronized (eventCallbacks) {
            // Here the reference number goes into the GetEvent constructor rather than a setter.
            // It is still taken inside the lock together with the map entry, so numbering stays
            // unique per kind.
            getEvent = new GetEvent(eventDataNumber = GetBase.nextRefNum(eventDataNumber), eventId);
            eventCallbacks.put(eventDataNumber, eventCallback);
        }
        clientSocket.sendMessage(getEvent);
    }

    @Override
    public void getRace(UUID eventId, UUID raceId, IRaceCallback raceCallback) {
        final GetRace getRace;
        synchronized (raceCallbacks) {
            // As with events, the number is fixed when the GetRace record is built, inside the
            // raceCallbacks lock.
            getRace = new GetRace(raceDataNumber = GetBase.nextRefNum(raceDataNumber), eventId, raceId);
            raceCallbacks.put(raceDataNumber, raceCallback);
        }
        clientSocket.sendMessage(getRace);
    }

    @Override
    public void getControlsByCourseArea(UUID eventId, int courseAreaId, IControlIdsCallback controlIdsCallback) {
        final GetControlsByCourseArea getControlsByCourseArea;
        synchronized (controlIdsCallbacks) {
            // Numbers for this kind come from controlsByCourseAreaNumber and are independent of
            // the event and race counters.
            getControlsByCourseArea = new GetControlsByCourseArea(controlsByCourseAreaNumber = GetBase.nextRefNum(controlsByCourseAreaNumber), eventId, courseAreaId);
            controlIdsCallbacks.put(controlsByCourseAreaNumber, controlIdsCallback);
        }
        clientSocket.sendMessage(getControlsByCourseArea);
    }

    @Override
    public void getCompetitorIdsByClassId(UUID eventId, String[] classId, ICompetitorIdsCallback competitorIdsCallback) {
        logger.error("Implement the getCompetitorIdsByClassId");
    }

    /**
     * Stops the client socket. Callbacks still waiting in the maps are not cleared here.
     */
    @Override
    public void close() {
        clientSocket.stop();
    }
}
