/*
 * Turns each latest controls-passed record of a race into a list of ControlPassing objects for one
 * competitor and hands that list to a listener. setup builds the receiver and wraps it in a
 * LatestTypeController keyed by event id, race id and the controls-passed type. latestData then
 * handles each record that arrives. A record is dropped if its competitor is unknown or is
 * filtered out by class, and a passing whose control is not in the event is logged and skipped.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.latest.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataControlsPassed;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.model.lib.api.data.IControlPassing;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.subscription.lib.api.control.IControlPassingsListener;
import com.gallato.subscription.lib.impl.io.controllers.LatestTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.AbstractDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ILatestDataReceiver;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ControlPassingsReceiver extends AbstractDataReceiver implements ILatestDataReceiver {
    
    // For logging
    private static final Logger LOGGER = Logger.getLogger(ControlPassingsReceiver.class);

    
    private final IEvent event;
    private final IRace race;
    /**
     * Class ids that isAllowedByClass uses to filter competitors, as passed in through setup.
     */
    private final UUID[] classId;
    private final IControlPassingsListener listener;
    
    ControlPassingsReceiver(IEvent event, IRace race, UUID[] classId, IControlPassingsListener listener) {
        this.event = event;
        this.race = race;
        this.classId = classId;
        this.listener = listener;
    }

    @Override
    public void latestData(DataLatestBytes data, boolean isLiveData) {
        DataControlsPassed rec = new DataControlsPassed(data);
        // The record identifier is resolved against this race; a competitor not in the race yields
        // null, and the whole record is ignored.
        IRaceCompetitor raceCompetitor  = race.getRaceCompetitor(rec.getIdentifier());
        if (raceCompetitor != null && isAllowedByClass(classId, raceCompetitor)) {
            List<DataControlsPassed.Entry> recMarks = rec.getMarks();
            List<IControlPassing> marks = new ArrayList<>(recMarks.size());
            for (DataControlsPassed.Entry p : recMarks) {
                IControl mark = event.getControl(p.getControlPoint());
                if (mark == null) {
                    LOGGER.error("The control passing is not possible because the control doesn't exist: " + p.getControlPoint());
                    // Skipping keeps the other passings, so the list handed on may be shorter than
                    // the record's marks, or even empty.
                    continue;
                }
                marks.add(new ControlPassing(p.getTimestamp(), mark));
            }
            ControlPassings passings = new ControlPassings(marks);
            // The listener gets the timestamp of the whole record, not the time of any single
            // passing.
            listener.gotControlPassings(data.getTimestamp(), raceCompetitor, passings);
        }
    }

    public static TypeController setup(IEvent event, IRace race, UUID[] classIds, IControlPassingsListener callback) {
        TypeDescriptor descriptor = new TypeDescriptor(event.getId(), race.getId(), DataTypes.CONTROLSPASSED);
        ControlPassingsReceiver receiver = new ControlPassingsReceiver(event, race, classIds, callback);
        return new LatestTypeController(descriptor, receiver);
    }
}
