/*
 * Bridges the two forms of each data request so a subclass need only implement one. The
 * synchronous form blocks on a CompletableFuture until the asynchronous form calls back. The
 * asynchronous form calls the synchronous one and passes its result straight on. A subclass must
 * override at least one method of each pair, because the defaults call each other. Event, race and
 * control lookups answer empty at once.
 */
package com.gallato.dataflow.lib.api.stored;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.provider.ILatestDataCallback;
import com.gallato.data.lib.api.provider.ISequenceDataCallback;
import com.gallato.data.lib.api.provider.ISequenceIntervalCallback;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Base of the stored data providers. A provider implements either form of the data requests; the
 * other form is answered through it (the synchronous form waits for the callback, so it must not
 * be called on the thread that answers). Events, races and controls it has none of.
 */
public abstract class AbstractStoreDataProvider implements IStoredDataProvider {

    protected static final Logger logger = Logger.getLogger(AbstractStoreDataProvider.class);

    @Override
    public void getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime, ISequenceIntervalCallback callback) {
        // The synchronous query runs on the calling thread, so the callback fires before this
        // method returns.
        callback.setSequenceInterval(getSequenceInterval(descriptor, fromTime, toTime));
    }

    @Override
    public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime) {
        // The future is completed by the callback. join then blocks the caller until an answer
        // arrives, however long that takes.
        CompletableFuture<SequenceNumberResult> result = new CompletableFuture<>();
        getSequenceInterval(descriptor, fromTime, toTime, result::complete);
        return result.join();
    }

    @Override
    public void getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, Integer firstSequenceNumber, int maxCount, ISequenceDataCallback callback) {
        // firstSequenceNumber is not passed on, because the synchronous form has no such
        // parameter.
        callback.setSequenceData(getSequenceData(descriptor, intervals, maxCount));
    }

    @Override
    public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int maxCount) {
        CompletableFuture<SequenceDataResult> result = new CompletableFuture<>();
        // null is passed for firstSequenceNumber, since the synchronous form has no value for it.
        getSequenceData(descriptor, intervals, null, maxCount, result::complete);
        return result.join();
    }

    @Override
    public void getLatestData(TypeDescriptor descriptor, List<UUID> objectIds, ILatestDataCallback callback) {
        // objectIds is dropped. The synchronous form asks for the latest value of every object of
        // the descriptor.
        callback.setLatestData(getLatestData(descriptor));
    }

    @Override
    public LatestDataResult getLatestData(TypeDescriptor descriptor) {
        CompletableFuture<LatestDataResult> result = new CompletableFuture<>();
        // A null object id list goes to the asynchronous form, so an override of it must accept
        // null.
        getLatestData(descriptor, null, result::complete);
        return result.join();
    }

    @Override
    public void getEvent(UUID eventId, IEventCallback callback) {
        // Answers at once with no event.
        callback.setEvent(null);
    }

    @Override
    public void getRace(UUID eventId, UUID raceId, IRaceCallback callback) {
        // Answers at once with neither event nor race.
        callback.setRace(null, null);
    }

    @Override
    public void getControlsByCourseArea(UUID eventId, int courseAreaId, IControlIdsCallback callback) {
        // Answers at once with an empty list, not null.
        callback.setControlIds(Collections.emptyList());
    }

    /**
     * The callback is not invoked here.
     */
    @Override
    public void getCompetitorIdsByClassId(UUID eventId, String[] classIds, ICompetitorIdsCallback callback) {
    }

    /**
     * Holds nothing to release; subclasses with resources override this.
     */
    @Override
    public void close() {
    }
}
