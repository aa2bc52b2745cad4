/*
 * Applies course-metadata-update messages to the matching routes of one race and tells registered
 * listeners when a route's metadata text changes. A message is matched to routes by comparing its
 * object id with each route id. The listener list is shared between registration and notification,
 * and every access here locks on the list itself.
 */
package com.gallato.subscription.lib.impl.route;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.impl.metadata.AbstractMetadataContainer;
import com.gallato.subscription.lib.api.route.IRoutesListener;
import com.gallato.subscription.lib.impl.gms.AbstractOnlineDataGSMReceiver;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.ArrayList;
import java.util.List;

public class RoutesReceiver extends AbstractOnlineDataGSMReceiver implements IOnlineDataGMSReceiver {
	private static final Logger LOGGER = Logger.getLogger(RoutesReceiver.class);

	private final IEvent event;
	private final IRace race;
	/**
	 * Guarded by its own monitor in add, remove and notification.
	 */
	private final List<IRoutesListener> listeners;

	public RoutesReceiver(IEvent event, IRace race) {
		super();
		this.event = event;
		this.race = race;
		this.listeners = new ArrayList<IRoutesListener>();
	}

	public void addListener(final IRoutesListener routesListener) {
		synchronized (listeners) {
			listeners.add(routesListener);
		}
	}
	
	public void removeListener(final IRoutesListener routesListener) {
		synchronized (listeners) {
			listeners.remove(routesListener);
		}
	}
	
	@Override
	public Object getListener() {
		// Hands out the live list rather than a copy, so later adds and removes show through.
		return listeners;
	}

	// Message kind 16 carries route information
	@Override
	public boolean isCompatible(int type) {
		return DataTypes.GMS_COURSE_METADATA_UPDATED == type;
	}

	@Override
	public void onlineMessage(DataOnlineMessage message) {
		// No break after a match, so every route carrying the message's id is updated.
		for (IRoute route : race.getRoutes()) {
			if (route.getId().equals(message.getObjectId())) {
				// Read before the update so the old and new text can be compared afterwards.
				String oldText = route.getMetadata().getText();
				((AbstractMetadataContainer) route).setMetadata(message.getText());
				String newText = route.getMetadata().getText();
				// Null-aware inequality: old "A" and new "A" gives no notification; old "A" and
				// new null notifies; null and null stays silent.
				if ((newText != null && !newText.equals(oldText))
						|| (newText == null && oldText != null)) {
					// Listeners run while the lock is held, so a concurrent add or remove waits
					// until every listener has been called.
					synchronized (listeners) {
						for (IRoutesListener listener : listeners) {
							listener.updateRoute(route);
						}
					}
				}
			}
		}
	}
}
