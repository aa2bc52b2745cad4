/*
 * Feeds control point positions of a race to a listener from two sources. sequenceData decodes
 * each streamed position record, resolves its control in the event and forwards a rebuilt position
 * together with the record's order. sendStaticInformation reads the race parameter set and emits
 * the configured mark coordinates of each control as positions at the event start time and, for
 * initialized races, also at the tracking start time. setup creates the receiver and registers it
 * in a SequenceTypeController over a time window, with a static-only flag set for orienteering and
 * route sport events.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.sequence.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.ControlPosition;
import com.gallato.dataflow.lib.api.data.ControlPositionWithDimensions;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.impl.data.DefaultPositionFactory;
import com.gallato.subscription.lib.api.control.IControlPointPositionListener;
import com.gallato.subscription.lib.impl.io.controllers.SequenceTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.AbstractDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ISequenceDataReceiver;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.util.UUID;

public class ControlPositionReceiver extends AbstractDataReceiver implements ISequenceDataReceiver {

    // For logging
    private static final Logger LOGGER = Logger.getLogger(ControlPositionReceiver.class);

    // Position factory
    private static final IPositionFactory POSITION_FACTORY = ModelLocator.getPositionFactory();

    // Property names
    private static final String PROPERTY_UUID = "UUID";
    private static final String PROPERTY_MARK1LAT = "Mark1Lat";
    private static final String PROPERTY_MARK1LON = "Mark1Lon";
    private static final String PROPERTY_MARK1STATIC = "Mark1Static";
    private static final String PROPERTY_MARK1M = "Mark1M";
    private static final String PROPERTY_MARK2LAT = "Mark2Lat";
    private static final String PROPERTY_MARK2LON = "Mark2Lon";
    private static final String PROPERTY_MARK2STATIC = "Mark2Static";
    private static final String PROPERTY_MARK2M = "Mark2M";
    private static final String PROPERTY_CONTROLPOINT = "ControlPoint";

    private final IEvent event;
    private final IRace race;
    private final IControlPointPositionListener listener;
    /**
     * This instance factory builds the streamed positions, while sendStaticInformation builds its
     * positions with the shared POSITION_FACTORY from ModelLocator.
     */
    private final IPositionFactory positionFactory;

    ControlPositionReceiver(IEvent event, IRace race, IControlPointPositionListener listener) {
        this.event = event;
        this.race = race;
        this.listener = listener;
        this.positionFactory = new DefaultPositionFactory();
    }

    /**
     * Interface method implementation. Parse the control position data.
     */
    @Override
    public void sequenceData(int type, DataSequenceTimeBytes data, boolean isLiveData) {
        ControlPosition rec;
        // Type 26 is decoded with the dimensions variant of the record, and any other type falls
        // back to the plain ControlPosition layout; 26 is also the type that setup subscribes to.
        if (type == 26) {
            rec = new ControlPositionWithDimensions(data);
        } else {
            rec = new ControlPosition(data);
        }

        IControl control = event.getControl(rec.getControlPointId());
        // A record whose control point id does not match a control of the event is dropped without
        // logging.
        if (control != null) {
            IPosition recpos = rec.getPosition();
            // The position is copied field by field, but its time comes from the sequence sample
            // (data.getTime()) rather than from the decoded record.
            IPosition pos = positionFactory.createPosition(recpos.getLongitude(), recpos.getLatitude(),
                    recpos.getHeight(), recpos.getSpeed(), recpos.getDirection(), recpos.getM(), data.getTime(), true,
                    recpos.getTrueHeading(), recpos.getRTKStatus(), recpos.getHACC());
            // rec.getOrder() fills the same point-index argument that sendStaticInformation sets
            // to 0 for mark 1 and to 1 for mark 2.
            listener.gotControlPointPosition(control, pos, rec.getOrder());
        }
    }

    @Override
    public void sendStaticInformation() {
        /*
         * race.getParameterSet includes the information of the race, including the control points. Control points
         * are read by index (ControlPoint1, ControlPoint2, etc) until no more control points are found.
         */
        int index = 1;
        // Keys are built by concatenation, so index 2 gives the prefix "ControlPoint2" and keys
        // such as "ControlPoint2UUID" and "ControlPoint2Mark1Lat".
        String prefix = PROPERTY_CONTROLPOINT + index;
        IParameterSet parameterSet = race.getParameterSet();
        if (parameterSet == null) {
            LOGGER.error("The parameter set is null. Please, check if the race has been correctly initialized");
            return;
        }
        // The loop stops at the first index that has no UUID key, so a gap in the numbering (say
        // 1, 2, 4) hides every later control.
        while (parameterSet.isParameter(prefix + PROPERTY_UUID)) {
            UUID uuid = parameterSet.getParameterUUID(prefix + PROPERTY_UUID);
            IControl control = event.getControl(uuid);
            // A UUID that the event does not know is skipped, but the index still advances so that
            // the next control point is read.
            if (control == null) {
                index++;
                prefix = PROPERTY_CONTROLPOINT + index;
                continue;
            }
            // Mark 1 needs both latitude and longitude; when absent, the M value defaults to 0.0
            // and the static flag to false.
            if (parameterSet.isParameter(prefix + PROPERTY_MARK1LAT)
                    && parameterSet.isParameter(prefix + PROPERTY_MARK1LON)) {
                double mark1lat = parameterSet.getParameterDouble(prefix + PROPERTY_MARK1LAT);
                double mark1lon = parameterSet.getParameterDouble(prefix + PROPERTY_MARK1LON);
                double mark1m = parameterSet.getParameterDouble(prefix + PROPERTY_MARK1M, 0.0);
                // Static marks are sent at the event start time
                if (parameterSet.getParameterBoolean(prefix + PROPERTY_MARK1STATIC, false)) {
                    // Static positions carry zero height, speed and direction, false for the flag
                    // and null for the last three fields, and use point index 0.
                    IPosition position = POSITION_FACTORY.createPosition(mark1lon, mark1lat, 0.0, 0.0, 0.0, mark1m,
                            event.getEventStartTime(), false, null, null, null);
                    listener.gotControlPointPosition(control, position, 0);
                }
                // Initialized races also get the mark at the tracking start time
                if (race.isInitialized()) {
                    IPosition position = POSITION_FACTORY.createPosition(mark1lon, mark1lat, 0.0, 0.0, 0.0, mark1m,
                            race.getTrackingStartTime(), false, null, null, null);
                    listener.gotControlPointPosition(control, position, 0);
                }
            }
            // Mark 2 is read only for controls that report isMultiple, whether or not mark 1 was
            // present, and is sent with point index 1.
            if (control.isMultiple()) {
                if (parameterSet.isParameter(prefix + PROPERTY_MARK2LAT)
                        && parameterSet.isParameter(prefix + PROPERTY_MARK2LON)) {
                    double mark2lat = parameterSet.getParameterDouble(prefix + PROPERTY_MARK2LAT);
                    double mark2lon = parameterSet.getParameterDouble(prefix + PROPERTY_MARK2LON);
                    double mark2m = parameterSet.getParameterDouble(prefix + PROPERTY_MARK2M, 0.0);
                    // Static marks are sent at the event start time
                    if (parameterSet.getParameterBoolean(prefix + PROPERTY_MARK2STATIC, false)) {
                        IPosition position = POSITION_FACTORY.createPosition(mark2lon, mark2lat, 0.0, 0.0, 0.0, mark2m,
                                event.getEventStartTime(), false, null, null, null);
                        listener.gotControlPointPosition(control, position, 1);
                    }
                    // Initialized races also get the mark at the tracking start time
                    if (race.isInitialized()) {
                        IPosition position = POSITION_FACTORY.createPosition(mark2lon, mark2lat, 0.0, 0.0, 0.0, mark2m,
                                race.getTrackingStartTime(), false, null, null, null);
                        listener.gotControlPointPosition(control, position, 1);
                    }
                }
            }

            // Advancing here is required; without it the while condition would test the same key
            // forever.
            index++;
            prefix = PROPERTY_CONTROLPOINT + index;
        }
    }

    public static TypeController setup(IEvent event, IRace race, IControlPointPositionListener listener, long fromTime,
            long toTime) {
        // The descriptor includes the race id, so only this race's stream is requested.
        TypeDescriptor descriptor = new TypeDescriptor(event.getId(), race.getId(), 26);
        ControlPositionReceiver receiver = new ControlPositionReceiver(event, race, listener);
        // Orienteering and route sport events only use the static control positions
        boolean onlyStatic = EventType.ORIENTEERING.equals(event.getEventType())
                || EventType.ROUTE_SPORT.equals(event.getEventType());
        // The live time comes from the race through the inherited getLiveTime, and onlyStatic is
        // handed to the controller together with the requested window.
        return new SequenceTypeController(descriptor, receiver, fromTime, toTime, receiver.getLiveTime(race), onlyStatic);
    }

}
