/*
 * Models a route as an ordered list of controls, with per-control attributes read from the route's
 * metadata, where a key such as label.2 belongs to the second control. The attributes are parsed
 * once, on the first getProperty call, into one map per control. The extent is also computed once
 * and cached, taking the superclass extent when valid and otherwise the bounding box of the
 * control point positions.
 */
package com.gallato.model.lib.impl.route;

import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlPoint;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.api.spatial.IExtent;
import com.gallato.model.lib.impl.spatial.Extent;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ControlRoute extends PathRoute implements IControlRoute {
	private static final Logger LOGGER = Logger
			.getLogger(ControlRoute.class);
	private final List<IControl> controls = new ArrayList<>();
	private final List<Map<String, Object>> attributes;

	/**
	 * Nothing here sets this back to false, so controls or metadata changed after the first lookup
	 * do not reach the attribute maps.
	 */
	private boolean isInitialized = false;
	private IExtent extent = null;

	public ControlRoute(UUID id, String name) {
		super(id, name);
		attributes = new ArrayList<>();
	}

	@Override
	public List<IControl> getControls() {
		synchronized (controls) {
			return new ArrayList<>(controls);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void copy(ControlRoute controlRoute) {
		super.copy(controlRoute);
		name = controlRoute.name;
		if (metadata != null && controlRoute.metadata != null) {
			setMetadata(controlRoute.metadata.getText());
		}
		// Taken before locking this list, so the source's lock and this one are never held
		// together.
		List<IControl> newControls = controlRoute.getControls();
		synchronized (controls) {
			// The controls are copied into this route's own list, so the two routes stay apart.
			controls.clear();
			controls.addAll(newControls);
		}
	}

	public void addControl(Control control) {
		synchronized (controls) {
			controls.add(control);
		}

	}

	@Override
	public Object getProperty(String name, int index) {
		synchronized (attributes) {
			if (!isInitialized) {
				initilizeProperties();
			}
			if (attributes.size() > index) {
				Map<String, Object> map = attributes.get(index);
				if (map.containsKey(name)) {
					return map.get(name);
				}
			}
			return null;
		}

	}

	private void initilizeProperties() {
		for (int i = 0; i < controls.size(); i++) {
			attributes.add(new Hashtable<String, Object>());
		};
		
		Properties properties = new Properties();
		try {
			// With no metadata text the properties stay empty, and so does every map.
			if(getMetadata().getText()!=null){
				properties.load(new StringReader(getMetadata()
					.getText()));
			}
			Iterator<Object> iterator = properties.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String[] split = key.split("\\.", 2);
				if (split.length == 2) {
					try {
						// The suffix is 1-based; label.0 gives -1 and is only logged, and a key
						// like a.b.c fails to parse b.c and is logged too. Keys without a dot are
						// ignored.
						int i = Integer.valueOf(split[1]) - 1;
						if (i >= 0 && i < attributes.size()) {
							attributes.get(i).put(split[0], properties.get(key));
						} else {
							LOGGER.warn("There is not a control for the attribute with index "
									+ i);
						}
					} catch (NumberFormatException e) {
						LOGGER.warn("The property is not a number", e);
					}
				}
			}
		} catch (IOException e) {
			LOGGER.warn(
					"The metadata field can not be mapped as a properties file",
					e);
		}
        // Set even after a parse failure, so a failed parse is not retried.
        isInitialized = true;
	}

	/**
	 * Rebuilds the list in the order of controlIds, using the first event control with each id;
	 * ids with no match are skipped, so ids [B, A] give controls [B, A].
	 */
	public void updateControls(IEvent event, List<UUID> controlIds) {
		synchronized (controls) {
			{
				controls.clear();
				List<IControl> eventControls = event.getControls();
				for (UUID uuid : controlIds) {
					for (IControl iControl : eventControls) {
						if (iControl.getId().equals(uuid)) {
							controls.add(iControl);
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public IExtent getExtent() {
		if (extent == null) {
			IExtent exent = super.getExtent();
			if (exent.isValid()) {
				extent = exent;
			} else {
				// Fall back to the bounding box of all control point positions
				double minLong = Double.MAX_VALUE, minLat = Double.MAX_VALUE, maxLong = -Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
				synchronized (controls) {
					for (IControl tmpIcontrol : controls) {
						for (IControlPoint tmpIcontrolpoint : tmpIcontrol.getControlPoints()) {
							// Coordinates equal to Double.MAX_VALUE are skipped; NaN fails every
							// comparison, so NaN coordinates never move the bounds.
							if (tmpIcontrolpoint.getPosition().getLongitude() != Double.MAX_VALUE) {
								if (tmpIcontrolpoint.getPosition().getLongitude() < minLong) {
									minLong = tmpIcontrolpoint.getPosition().getLongitude();
								}
								if (tmpIcontrolpoint.getPosition().getLongitude() > maxLong) {
									maxLong = tmpIcontrolpoint.getPosition().getLongitude();
								}
							}
							if (tmpIcontrolpoint.getPosition().getLatitude() != Double.MAX_VALUE) {
								if (tmpIcontrolpoint.getPosition().getLatitude() < minLat) {
									minLat = tmpIcontrolpoint.getPosition().getLatitude();
								}
								if (tmpIcontrolpoint.getPosition().getLatitude() > maxLat) {
									maxLat = tmpIcontrolpoint.getPosition().getLatitude();
								}
							}

						}
					}

					// Each bound must have left its sentinel; points at lon 10, lat 50 and lon 12,
					// lat 48 give Extent(10, 48, 12, 50), and no usable coordinate gives an empty
					// Extent.
					if ((minLong != Double.MAX_VALUE) && (minLat != Double.MAX_VALUE) && (maxLong != -Double.MAX_VALUE)
							&& (maxLat != -Double.MAX_VALUE)) {
						extent = new Extent(minLong, minLat, maxLong, maxLat);
					} else {
						extent = new Extent();
					}
				}
			}
		}
		return extent;
	}
}
