/*
 * Models a control made of control points, with a short name and a course area, and reads it back
 * from the binary form serialize writes: the container's own fields, the short name, an int point
 * count, each point, then the course area. Point ids, and for points added later their other
 * properties, come from metadata keyed by the point's 1-based position, such as P2.UUID. The point
 * list is locked on itself, and getControlPoints hands out a copy.
 */
package com.gallato.model.lib.impl.route;

import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlPoint;
import com.gallato.model.lib.impl.metadata.AbstractMetadataContainer;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class Control extends AbstractMetadataContainer implements IControl {

    private static final Logger LOGGER = Logger.getLogger(Control.class);
    /**
     * Index 3 gives P3.UUID.
     */
    private static final String POINT_ID = "P%1$d.UUID";
    protected String shortName;
    protected String mapName;
    protected final List<IControlPoint> controlPoints;
    private String courseArea;
    public Control(UUID id, String name, String shortName) {
        super(id, name);
        this.shortName = shortName;
        controlPoints = new ArrayList<>();
    }

    /**
     * Reads in the order serialize writes, so the two must change together; unlike
     * addControlPoint, only ids are looked up here, not other per-point properties.
     */
    public Control(ByteBuffer byteBuffer) {
        super(byteBuffer);
        shortName = SerializationHelper.getString(byteBuffer);

        controlPoints = new ArrayList<>();
        int controlPointNumber = byteBuffer.getInt();
        for (int i = 0; i < controlPointNumber; i++) {
            ControlPoint controlPoint = new ControlPoint(byteBuffer);
            // The first point read (i = 0) looks up P1.UUID; a value that is not a UUID string
            // makes UUID.fromString throw.
            final String uuid = getTypedProperty(String.format(POINT_ID, 
				i + 1));
            if (uuid != null) controlPoint.setId(UUID.fromString(uuid));
                
            controlPoints.add(controlPoint);
        }        
        courseArea = SerializationHelper.getString(byteBuffer);
    }
    @Override
    public String getShortName() {
        return shortName;
    }

    @Override
    public boolean isMultiple() {
        synchronized (controlPoints) {
            return controlPoints.size() > 1;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * Must equal what serialize writes, since serialize() allocates exactly this many bytes; the 4
     * below covers the int point count.
     */
    @Override
    public int getSize() {
        // The short name counts even when null, since putString then still writes its length.
        int size = super.getSize();
        size += SerializationHelper.getStringSize(shortName);
        for (IControlPoint iControlPoint : controlPoints) {
            size += iControlPoint.getSize();
        }
        size += 4;
        size += (SerializationHelper.getStringSize(courseArea));
        
        return size;
    }

    public byte[] serialize() {
        ByteBuffer buffer = ByteBuffer.allocate(getSize());
        serialize(buffer);
        return buffer.array();
    }

    @Override
    public void serialize(ByteBuffer byteBuffer) {
        super.serialize(byteBuffer);
        SerializationHelper.putString(byteBuffer, shortName);
        byteBuffer.putInt(controlPoints.size());
        for (IControlPoint controlPoint : controlPoints) {
            controlPoint.serialize(byteBuffer);
        }
        SerializationHelper.putString(byteBuffer, courseArea);
    }

    @Override
    public List<IControlPoint> getControlPoints() {
        synchronized (controlPoints) {
            // Changes to the returned list leave this control alone, though the point objects in
            // it are shared.
            return new ArrayList<>(controlPoints);
        }
    }

    public void addControlPoint(ControlPoint controlPoint) {
        synchronized (controlPoints) {
            doAddControlPoint(controlPoint);
        }
    }    
    
    private void doAddControlPoint(ControlPoint controlPoint) {
        // Computed before the add: with two points present it is 3, so P3.UUID supplies the id and
        // loadProperties gets 3, the size after the add.
        final int index = controlPoints.size() + 1;
        final String uuid = getTypedProperty(String.format(POINT_ID, index));
        if (uuid != null) controlPoint.setId(UUID.fromString(uuid));
        
        controlPoints.add(controlPoint);
        loadProperties(controlPoint, controlPoints.size());
    }
    /**
     * Parses the metadata text as Java properties. A key with no dot goes to the point as is, and
     * P<n>.<rest> goes as <rest> only when n is pointNumber; with 2, color=red adds color,
     * P2.label=x adds label, and P1.label or area.name are skipped. Split keeps at most two parts,
     * so P2.a.b adds a.b.
     */
    private void loadProperties(ControlPoint controlPoint, int pointNumber) {
        if (getMetadata() != null && getMetadata().getText() != null) {
            Properties properties = new Properties();
            try {
                properties.load(new StringReader(getMetadata().getText()));
                Iterator<Object> iterator = properties.keySet().iterator();
                String regex = "P" + pointNumber;
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String[] split = key.split("\\.", 2);
                    if (split.length == 1) {
                        controlPoint.addProperty(split[0], properties.get(key));
                    } else if (regex.equals(split[0])) {
                        controlPoint.addProperty(split[1], properties.get(key));
                    }
                }
            } catch (IOException e) {
                LOGGER.warn("The metadata field can not be mapped as a properties file", e);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode rest on id alone, so controls with equal ids but different points
        // are equal.
        if (o instanceof Control) {
            Control cp = (Control) o;
            return this.id.equals(cp.id);
        } else {
            return false;
        }

    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * Copies point references, not points; the map name is not copied, and metadata only when both
     * sides have it.
     */
    public synchronized void copy(Control control) {
        name = control.name;
        shortName = control.shortName;
        synchronized (controlPoints) {
            controlPoints.clear();
            // Each point is taken by index from the source control and keeps the id and properties
            // it got from the source's metadata.
            for (int i = 0; i < control.getControlPoints().size(); i++) {
                controlPoints.add(control.getControlPoints().get(i));
                
            }
        }
        // setMetadata then sets ids from this text on the copied points, which the source control
        // also holds.
        if (metadata != null && control.metadata != null) {
            setMetadata(control.metadata.getText());
        }
        courseArea = control.getCourseArea();
    }
    /**
     * The mapName is a property that is associated with the control.
     * @return the map name, may be null
     */
    @Override
    public String getMapName(){
        return mapName;
    }

    /**
     * For internal usage
     */
    public void setMapName(String mapName){
        this.mapName= mapName;
    }

    /**
     * The courseArea is a property that is associated with the control. 
     * @return A string or null if it is not defined
     */
    @Override
    public String getCourseArea(){
        return( courseArea);
    }
    public void setCourseArea(String courseArea){
        this.courseArea= courseArea;
    }

    @Override
    public void setMetadata(final String text) {
        super.setMetadata(text);
    
        int i = 1;
        synchronized (controlPoints) {
            // Only ids are refreshed; other properties are not reloaded, and a point with no
            // matching key keeps its id.
            for (final IControlPoint controlPoint : controlPoints) {
                if (controlPoint instanceof ControlPoint) {
                    final String theUuid = String.format(POINT_ID, i);
                    final Object property = getProperty(theUuid);
                    final String uuid = (property == null) ? null : property.toString();
                    if (uuid != null) {
                        ((ControlPoint) controlPoint).setId(UUID.fromString(uuid));
                    }
                }
                // Advances for every point, ControlPoint or not, so keys follow list position.
                ++i;
            }
        }
    }
    
    /**
     * Unchecked cast to the caller's expected type; a value of another type fails with
     * ClassCastException where the result is assigned.
     */
    public <T> T getTypedProperty(String name) {
        final Object property = getProperty(name);
        return (property != null) ? (T) property : null;
    }
}
