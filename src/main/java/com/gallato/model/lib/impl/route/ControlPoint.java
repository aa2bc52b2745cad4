/*
 * Represents one point of a control: a position, a static flag, an optional id and a map of
 * properties that Control fills from its metadata through addProperty. Its binary form is one byte
 * for the static flag, one byte telling whether a position follows, then the position; the id and
 * properties are not written.
 */
package com.gallato.model.lib.impl.route;

import com.gallato.model.lib.api.attachment.AbstractAttachable;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.route.IControlPoint;
import com.gallato.model.lib.impl.data.Position;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ControlPoint extends AbstractAttachable implements IControlPoint {

    private final Position position;
    private boolean isStatic;
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private UUID id;

    public ControlPoint() {
        // Unset position: 0 for the first argument and NaN for the rest.
        position = new Position(0L, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    public ControlPoint(ByteBuffer byteBuffer) {
        // A byte of 1 means static and any other value means not; the next byte is 1 when position
        // bytes follow, otherwise the NaN default is used and nothing more is read.
        isStatic = byteBuffer.get() == 1;
        if (byteBuffer.get() == 1) {
            position = new Position(byteBuffer);
        } else {
            position = new Position(0L, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
        }
    }

    public ControlPoint(double lat, double lon, long timestamp) {
        // Delegates first so the position exists before the setters run.
        this();

        this.position.setLatitude(lat);
        this.position.setLongitude(lon);
        this.position.setTimeStamp(timestamp);
    }

    @Override
    public UUID getId() {
        return id;
    }
    
    public void setId(UUID id) {
        this.id = id;
    }

    @Override
    public IPosition getPosition() {
        return position;
    }
    
    @Override
    public void serialize(ByteBuffer byteBuffer) {
        byteBuffer.put((byte) (isStatic ? 1 : 0));
        byteBuffer.put((byte) (position == null ? 0 : 1));
        if (position != null) {
            position.serialize(byteBuffer);
        }
    }

    @Override
    public int getSize() {
        // The two flag bytes written by serialize.
        int len = 2;
        if (position != null) {
            len += position.getSize();
        }
        return len;
    }

    public void setLon(double longitude) {
        position.setLongitude(longitude);
    }

    public void setLat(double latitude) {
        position.setLatitude(latitude);
    }

    public void setTimeStamp(long timeStamp) {
        position.setTimeStamp(timeStamp);
    }

    public void setM(double m) {
        position.setM(m);
    }

    @Override
    public boolean isStatic() {
        return isStatic;
    }

    public void setIsStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }
    /**
     * Package-private for Control; a repeated key replaces the earlier value.
     */
    void addProperty(String key, Object property) {
        properties.put(key, property);
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

}
