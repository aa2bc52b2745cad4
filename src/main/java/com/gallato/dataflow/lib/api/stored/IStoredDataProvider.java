package com.gallato.dataflow.lib.api.stored;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.provider.ILatestDataCallback;
import com.gallato.data.lib.api.provider.ISequenceDataCallback;
import com.gallato.data.lib.api.provider.ISequenceIntervalCallback;
import com.gallato.model.server.lib.api.IEvent;
import com.gallato.model.server.lib.api.IRace;
import com.gallato.util.lib.api.IntIntervals;

import java.util.List;
import java.util.UUID;

/**
 * A source of stored data. Each request comes in two forms: asynchronous, answered through a
 * callback, and synchronous, returning the answer. {@link AbstractStoreDataProvider} answers each
 * form through the other.
 */
public interface IStoredDataProvider {

    /**
     * Receives the answer to getEvent. AbstractStoreDataProvider always passes null here.
     */
    interface IEventCallback {
        void setEvent(IEvent event);
    }

    /**
     * Receives the answer to getRace. AbstractStoreDataProvider passes null for both arguments.
     */
    interface IRaceCallback {
        void setRace(IEvent event, IRace race);
    }

    /**
     * Receives the answer to getControlsByCourseArea. AbstractStoreDataProvider passes an empty
     * list.
     */
    interface IControlIdsCallback {
        void setControlIds(List<UUID> controlIds);
    }

    interface ICompetitorIdsCallback {
    }

    String getIdentifier();

    String getRequestStatus(boolean reset);

    /**
     * First and last sequence number, with their times, of the data with fromTime <= time <= toTime.
     */
    void getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime, ISequenceIntervalCallback callback);

    /**
     * Synchronous form. The AbstractStoreDataProvider default blocks the calling thread until the
     * callback answers.
     */
    SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime);

    /**
     * At most maxCount values with sequence numbers in the intervals; the answer tells which intervals it covers.
     */
    void getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, Integer firstSequenceNumber, int maxCount, ISequenceDataCallback callback);

    /**
     * This form has no firstSequenceNumber. The default passes null for it.
     */
    SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int maxCount);

    /**
     * The latest value of each object.
     */
    void getLatestData(TypeDescriptor descriptor, List<UUID> objectIds, ILatestDataCallback callback);

    /**
     * This form has no object ids. The default passes null for them.
     */
    LatestDataResult getLatestData(TypeDescriptor descriptor);

    void getEvent(UUID eventId, IEventCallback callback);

    void getRace(UUID eventId, UUID raceId, IRaceCallback callback);

    void getControlsByCourseArea(UUID eventId, int courseAreaId, IControlIdsCallback callback);

    void getCompetitorIdsByClassId(UUID eventId, String[] classIds, ICompetitorIdsCallback callback);

    void close();
}
