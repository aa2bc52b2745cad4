/*
 * Keeps the event's controls in step with online server messages and passes the changes on.
 * onlineMessage dispatches on the message kind: added and updated controls are decoded from the
 * message blob and stored in the event, and removed ones are deleted by id. A race-initialized
 * message carries text with a tracking start time and mark coordinates. Registered
 * IControlsListener objects are told about each add, update and removal, while static control
 * point positions are pushed to the RaceSubscriber instances from the subscriber factory.
 * isCompatible names the four message kinds this receiver handles.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlPoint;
import com.gallato.model.lib.impl.data.DefaultPositionFactory;
import com.gallato.model.lib.impl.data.Position;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.subscription.lib.api.SubscriptionLocator;
import com.gallato.subscription.lib.api.control.IControlsListener;
import com.gallato.subscription.lib.impl.RaceSubscriber;
import com.gallato.subscription.lib.impl.SubscriberFactory;
import com.gallato.subscription.lib.impl.gms.AbstractOnlineDataGSMReceiver;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the controls of an event updated with the online messages
 * 
 */
public class ControlsReceiver extends AbstractOnlineDataGSMReceiver implements IOnlineDataGMSReceiver {

    // For logging
    private static final Logger LOGGER = Logger.getLogger(ControlsReceiver.class);

    private final IEvent event;

    /**
     * Every access is guarded by the list's own monitor, and notifications iterate over a copy
     * taken while the lock is held.
     */
    private final List<IControlsListener> listeners;

    private final IPositionFactory positionFactory;

    public ControlsReceiver(IEvent event) {
        this.event = event;
        this.listeners = new ArrayList<IControlsListener>();
        this.positionFactory = new DefaultPositionFactory();
    }

    /**
     * Add a Controls listener. {@link IControlsListener}
     */
    public void addListener(IControlsListener controlsListener) {
        synchronized (listeners) {
            listeners.add(controlsListener);
        }
    }

    /**
     * Remove a Controls listener. {@link IControlsListener}
     */
    public void removeListener(IControlsListener controlsListener) {
        synchronized (listeners) {
            listeners.remove(controlsListener);
        }
    }

    @Override
    public void onlineMessage(DataOnlineMessage dataOnlineMessage) {
        switch (dataOnlineMessage.getKind()) {
        case DataTypes.GMS_RACE_INITIALIZED:
            // The message's object id names a race; an unknown race makes the message a no-op.
            IRace race = event.getRace(dataOnlineMessage.getObjectId());
            if (race != null) {
                // Any exception from parsing, such as a bad number or UUID in the text, is logged
                // here, and the rest of the message is abandoned.
                try {
                    sendControlPointPositions(race, dataOnlineMessage.getText());
                }
                catch (Exception e) {
                    LOGGER.error("Error parsing the message", e);
                }
            }
            break;

        case DataTypes.GMS_CONTROL_UPDATED:
            IControl control = null;
            try {
                // The blob is decoded straight into a Control; a short buffer raises
                // BufferUnderflowException, which is logged and ends this case without touching
                // the event.
                control = new Control(ByteBuffer.wrap(dataOnlineMessage.getBlob()));
            }
            catch (BufferUnderflowException e) {
                LOGGER.error("Error reading a control from the server", e);
                break;
            }
            // The old control is fetched before updateControl so that its point positions can be
            // compared with the incoming ones.
            IControl oldControl = event.getControl(control.getId());
            //We only update if it has the same number of control points
            if(oldControl!=null && oldControl.getControlPoints().size()==control.getControlPoints().size()){
                // Points are matched by list position, so point i of the new control is compared
                // with point i of the old one.
                for (int i = 0; i < control.getControlPoints().size(); i++) {
                    IControlPoint controlPoint = control.getControlPoints().get(i);
                    IControlPoint oldControlPoint = oldControl.getControlPoints().get(i);
                    if(controlPoint.isStatic()){
                        IPosition position = controlPoint.getPosition();
                        // Only a change of latitude or longitude, compared as exact doubles,
                        // triggers a push; a change of height or speed alone does not.
                        if(oldControlPoint.getPosition().getLatitude() != position.getLatitude() || 
                                oldControlPoint.getPosition().getLongitude() != position.getLongitude()){
                            // The first copy is stamped with the event start time and an M value
                            // of 0.0.
                            IPosition newPosition = positionFactory.createPosition(position.getLongitude(), position.getLatitude(), 
                                    position.getHeight(), position.getSpeed(), position.getDirection(), 0.0, event.getEventStartTime(), false, 
                                    position.getTrueHeading(), position.getRTKStatus(), position.getHACC()); 
                            // The list holds all race subscribers and none is filtered by race;
                            // the cast requires the locator to return a SubscriberFactory.
                            List<RaceSubscriber> raceSubscribers = ((SubscriberFactory)SubscriptionLocator.getSusbcriberFactory()).getRaceSubscribers();
                            for (RaceSubscriber raceSubscriber : raceSubscribers) {
                                raceSubscriber.updateControlPointPosition(event.getId(), oldControl, i, newPosition);
                                // The second update repeats the position at the tracking start
                                // time of the subscriber's race; Position takes direction before
                                // speed, the reverse of the factory's order.
                                raceSubscriber.updateControlPointPosition(event.getId(), oldControl, i, 
                                        new Position(raceSubscriber.getRace().getTrackingStartTime(), position.getLongitude(), position.getLatitude(), 
                                                position.getHeight(), position.getDirection(), position.getSpeed(), 0.0, false));
                            }
                        }
                    }
                }
            }
            
            
            // The event's result replaces the decoded control, and a null result means listeners
            // are not notified.
            control = event.updateControl(control);
            // Notify the registered listeners
            if (control != null) {
                synchronized (listeners) {
                    // Iterating over a copy keeps the loop intact if a listener adds or removes
                    // listeners from its callback; the monitor is reentrant, so such a call from
                    // the same thread does not block.
                    List<IControlsListener> myListeners = new ArrayList<IControlsListener>(listeners);
                    for (IControlsListener controlsListener : myListeners) {
                        try {
                            // Each listener is wrapped on its own, so one failing consumer does
                            // not stop the others.
                            controlsListener.updateControl(dataOnlineMessage.getTimestamp(), control);
                        }
                        catch (Exception e) {
                            LOGGER.error("Error on the consumer app", e);
                        }
                    }
                }
            }
            break;
        case DataTypes.GMS_CONTROL_ADDED:
            // The control variable is shared with the update case because both cases sit in one
            // switch scope.
            control = null;
            try {
                control = new Control(ByteBuffer.wrap(dataOnlineMessage.getBlob()));
            }
            catch (BufferUnderflowException e) {
                LOGGER.error("Error reading a control from the server", e);
                break;
            }
            // The control is stored before listeners run, so a listener that reads the event
            // already sees it.
            event.addControl(control);

            // Notify the registered listeners
            synchronized (listeners) {
                List<IControlsListener> myListeners = new ArrayList<IControlsListener>(listeners);
                for (IControlsListener controlsListener : myListeners) {
                    try {
                        controlsListener.addControl(dataOnlineMessage.getTimestamp(), control);
                    }
                    catch (Exception e) {
                        LOGGER.error("Error on the consumer app", e);
                    }
                }
            }

            // Send the static control point positions to the race subscribers
            for (int i = 0; i < control.getControlPoints().size(); i++) {
                IControlPoint controlPoint = control.getControlPoints().get(i);
                if(controlPoint.isStatic()){
                    IPosition position = controlPoint.getPosition();
                    Position newPosition = new Position(event.getEventStartTime(), position.getLongitude(), position.getLatitude(), 
                                position.getHeight(), position.getDirection(), position.getSpeed(), 0.0, false);
                    
                    List<RaceSubscriber> raceSubscribers = ((SubscriberFactory)SubscriptionLocator.getSusbcriberFactory()).getRaceSubscribers();
                    for (RaceSubscriber raceSubscriber : raceSubscribers) {
                        raceSubscriber.updateControlPointPosition(event.getId(), control, i, newPosition);
                        raceSubscriber.updateControlPointPosition(event.getId(), control, i, 
                                new Position(raceSubscriber.getRace().getTrackingStartTime(), 
                                        position.getLongitude(), position.getLatitude(), position.getHeight(), position.getDirection(), position.getSpeed(), 0.0, false));
                    }
                }
            }
            break;
        case DataTypes.GMS_CONTROL_REMOVED:
            UUID controlId = dataOnlineMessage.getObjectId();
            // Listeners are notified of the removal whatever deleteControl did, including when the
            // id was not a known control.
            event.deleteControl(controlId);

            // Notify the registered listeners
            synchronized (listeners) {
                List<IControlsListener> myListeners = new ArrayList<IControlsListener>(listeners);
                for (IControlsListener controlsListener : myListeners) {
                    try {
                        controlsListener.deleteControl(dataOnlineMessage.getTimestamp(), controlId);
                    }
                    catch (Exception e) {
                        LOGGER.error("Error on the consumer app", e);
                    }
                }
            }
            break;
        default:
            break;
        }

    }

    /**
     * The protocol of this message is:
     * trackingStartTime#controlPoint_1#...#controlPoint_n
     * Where:
     * controlPoint_i= Id;dualPos;lon1;lat1;lon2;lat2
     * 
     * With:
     * Id= the id of the control
     * dualPos=  values are 0 or 1. Is a boolean value, is set to 1 if it has the lon2 and lat2 values
     * lon1= the longitude of the position 1
     * lat1= the latitude of the position 1
     * lon2= the longitude of the position 2 or a empty string if dualPos = 0
     * lat2= the latitude of the position 2 or a empty string if dualPos = 0
     */
    private void sendControlPointPositions(IRace race, String message) {
        if(message==null){
            LOGGER.error("Received null message");
            return;
        }
        // Example: the text "5000#id;1;2.1;41.3;2.2;41.4" yields tracking start 5000 and, if id is
        // a control of the event, point 0 at lon 2.1, lat 41.3 and point 1 at lon 2.2, lat 41.4.
        String[] controlsString = message.split("#");
        long trackingStartTime = 0;
        // Long.parseLong throws on a non-numeric head, and the exception propagates to the catch
        // in onlineMessage.
        if(controlsString.length>0){
            trackingStartTime = Long.parseLong(controlsString[0]);
        }
        // A tracking start time of 0 is treated as invalid, and no position is sent.
        if(trackingStartTime==0){
            LOGGER.error("Invalid message for the initialized race");
            return;
        }
        
        for (int i = 1; i < controlsString.length; i++) {
            // The limit of 6 keeps trailing empty fields, so an entry with dualPos 0 and empty
            // lon2 and lat2 still has six parts; entries with any other count are skipped.
            String[] controlString = controlsString[i].split(";", 6);
            if (controlString.length == 6) {
                IControl control = event.getControl(UUID.fromString(controlString[0]));
                if(control!=null){
                    // All positions carry the time from the message, not
                    // race.getTrackingStartTime().
                    parseAndSendPosition(race, control, trackingStartTime, controlString[2], controlString[3], 0);
                    // Only the exact text "1" enables the second point.
                    if(controlString[1].equals("1")){
                        parseAndSendPosition(race, control, trackingStartTime, controlString[4], controlString[5], 1);
                    }
                }
            }
        }
        
    }

    /**
     * Both coordinates are parsed before any subscriber is touched, so a bad number sends this
     * point to nobody while other points still go out.
     */
    private void parseAndSendPosition(IRace race, IControl control, long sampleTime, String lon, String lat, int index) {
        try {
            Position position = new Position( sampleTime, Double.parseDouble(lon), Double.parseDouble(lat), 0.0, 0.0,
                    0.0, 0.0, false);

            
            List<RaceSubscriber> raceSubscribers = ((SubscriberFactory)SubscriptionLocator.getSusbcriberFactory()).getRaceSubscribers();
            for (RaceSubscriber raceSubscriber : raceSubscribers) {
                // Only subscribers whose race id equals the initialized race's id receive the
                // position, unlike the control add and update paths.
                if (race.getId().equals(raceSubscriber.getRace().getId())) {
                    try {
                        raceSubscriber.updateControlPointPosition(event.getId(), control, index, position);
                    }
                    catch (Exception e) {
                        LOGGER.error("Error on the consumer app", e);
                    }
                }
            }
        }
        catch (NumberFormatException e) {
            LOGGER.error("Error parsing the coordinates", e);
        }
    }
    
    @Override
    public boolean listenerEquals(Object listener) {
        synchronized (listeners) {
            // True when the given object is one of the registered listeners.
            return listeners.contains(listener);
        }
    }

    @Override
    public boolean isCompatible(int kind) {
        // These are exactly the kinds onlineMessage acts on; any other kind that reaches it falls
        // into the default branch and is ignored.
        return DataTypes.GMS_CONTROL_ADDED == kind 
                || DataTypes.GMS_CONTROL_REMOVED == kind 
                || DataTypes.GMS_CONTROL_UPDATED == kind
                || DataTypes.GMS_RACE_INITIALIZED == kind;
    }
}
