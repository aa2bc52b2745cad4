/*
 * Holds one passing of a control as an immutable pair of a timestamp and the control, both fixed
 * in the constructor. Readers get them through the IControlPassing getters, and toString joins the
 * control's text with the formatted time for logs.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.model.lib.api.data.IControlPassing;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.util.lib.api.TimeUtils;

/**
 * A control passing, which consists of a timestamp and a control.
 *
 */
public class ControlPassing implements IControlPassing {
    
    private final long timeStamp;
    private final IControl control;
    
    public ControlPassing(long timeStamp, IControl control) {
        this.timeStamp = timeStamp;
        this.control = control;
    }

    @Override
    public long getTimestamp() {
        return this.timeStamp;
    }

    @Override
    public IControl getControl() {
        return this.control;
    }

    @Override
    public String toString() {
        return control.toString() + " time=" + TimeUtils.formatDate(timeStamp);
    }
}
