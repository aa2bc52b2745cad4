/*
 * Forwards sensor readings attached to controls to a listener. setup subscribes a
 * SequenceTypeController to an event-level stream over a time window. Each sample is decoded and
 * matched to a control of the event by its source id. It is then turned into an ISensorData by the
 * factory and passed on with its index.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.sequence.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.SensorDataSequenceTime;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.sensor.ISensorData;
import com.gallato.model.lib.impl.sensor.SensorDataFactory;
import com.gallato.subscription.lib.api.control.IControlPointSensorDataListener;
import com.gallato.subscription.lib.impl.io.controllers.SequenceTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.AbstractDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ISequenceDataReceiver;

public class ControlSensorDataReceiver extends AbstractDataReceiver implements ISequenceDataReceiver {
    
    private final IEvent event;
    private final IRace race;
    private final IControlPointSensorDataListener listener;
    private final SensorDataFactory sensorDataFactory;
    
    ControlSensorDataReceiver(IEvent event, IRace race, IControlPointSensorDataListener listener) {
        sensorDataFactory = new SensorDataFactory();
        this.event = event;
        this.race = race;
        this.listener = listener;
    }

    @Override
    public void sequenceData(int type, DataSequenceTimeBytes data, boolean isLiveData) {
        SensorDataSequenceTime sensorDataSequenceTime = new SensorDataSequenceTime(data);
        IControl control = event.getControl(sensorDataSequenceTime.getSourceId());
        // Samples from sources that are not controls of this event are dropped without logging.
        if (control != null) {
            // The sensor value is built from the sample's own time, payload and data type.
            ISensorData sensorData = sensorDataFactory.createSensorData(sensorDataSequenceTime.getTime(), sensorDataSequenceTime.getSensorData(), sensorDataSequenceTime.getSensorDataType());
            listener.gotSensorData(control, sensorData, sensorDataSequenceTime.getIndex());
        }
    }
    
    public static TypeController setup(IEvent event, IRace race, IControlPointSensorDataListener listener, long fromTime, long toTime) {
        // The descriptor carries only the event id and type 20, with no race id; race is still
        // used in setup, to compute the live time.
        TypeDescriptor descriptor = new TypeDescriptor(event.getId(), 20);
        ControlSensorDataReceiver receiver = new ControlSensorDataReceiver(event, race, listener);
        return new SequenceTypeController(descriptor, receiver, fromTime, toTime, receiver.getLiveTime(race)); 
    }

}
