package com.gallato.subscription.lib.impl;

import com.gallato.model.lib.api.event.IEvent;
import com.gallato.subscription.lib.api.SubscriberInitializationException;
import com.gallato.subscription.lib.api.competitor.ICompetitorsListener;
import com.gallato.subscription.lib.api.control.IControlsListener;
import com.gallato.subscription.lib.api.race.IRacesListener;
import com.gallato.subscription.lib.impl.competitor.CompetitorsReceiver;
import com.gallato.subscription.lib.impl.control.ControlsReceiver;
import com.gallato.subscription.lib.impl.race.RacesReceiver;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Subscriber based on an underlying TCP data controller for a live URI. 
 * Only handles GMS records (controls, competitors and races).
 */
public class GMSSubscriber extends AbstractSubscriber {

	private ControlsReceiver controlsReceiver;
	private RacesReceiver racesReceiver;
	private CompetitorsReceiver competitorsReceiver;
	
	/**
	 * Shared by all callers and guarded only by the synchronized factory; entries are never
	 * removed, so a stopped subscriber stays cached for its event id.
	 */
	private static Map<UUID, GMSSubscriber> instances = new HashMap<UUID, GMSSubscriber>();
	
	private List<Object> subscribers = new ArrayList<Object>();
	
	public GMSSubscriber(IEvent event, String userId, URI liveUri) throws SubscriberInitializationException {
		super(event, userId);
		// Set before initialize so the base class already treats this as a GMS-only subscriber
		// while the controller is created.
		isGMSSubscriber = true;
		initialize(liveUri);
	}

	/**
	 * 
	 * @param event The event for which a subscriber is being requested
	 * @param userId The user id passed to the subscriber
	 * @param liveUri The live URI to subscribe to
	 * @return The subscriber for the event (one instance per event id), or null if no URI is given
	 * @throws SubscriberInitializationException
	 */
	public static synchronized GMSSubscriber getGMSSubscriber(IEvent event, String userId, URI liveUri) throws SubscriberInitializationException {
		if (liveUri == null)
			return null;
		
		// A cached instance is returned as is, even when this call passes a different user id or
		// live URI.
		if (instances.containsKey(event.getId()))
			return instances.get(event.getId());
		
		GMSSubscriber newGMSSubscriber = new GMSSubscriber(event, userId, liveUri);
		instances.put(event.getId(), newGMSSubscriber);
		return newGMSSubscriber;
	}
	
	/**
	 * Creates the TCP data controller for the live URI and registers receivers for controls, 
	 * competitors and races ({@link ControlsReceiver}, {@link CompetitorsReceiver} and 
	 * {@link RacesReceiver}) as GMS subscriptions.
	 * @param liveURI The live URI to connect to
	 * @throws SubscriberInitializationException
	 */
	private void initialize(URI liveURI) throws SubscriberInitializationException {
		// The controller must exist before the receivers are registered as GMS subscriptions on
		// it.
		createNewTCPDataController(liveURI, null, this);
		controlsReceiver = new ControlsReceiver(event);
		competitorsReceiver = new CompetitorsReceiver(event);
		racesReceiver = new RacesReceiver(event);
		addGMSSubscription(controlsReceiver);
		addGMSSubscription(competitorsReceiver);
		addGMSSubscription(racesReceiver);
	}

	@Override
	public void subscribeControls(IControlsListener controlsListener) {
		controlsReceiver.addListener(controlsListener);
	}

	@Override
	public void unsubscribeControls(IControlsListener controlsListener) {
		controlsReceiver.removeListener(controlsListener);
	}

	@Override
	public void subscribeRaces(IRacesListener racesListener) {
		racesReceiver.addListener(racesListener);
	}
	
	@Override
	public void unsubscribeRaces(IRacesListener racesListener) {
		racesReceiver.removeListener(racesListener);
	}
	
	@Override
	public void subscribeCompetitors(ICompetitorsListener competitorsListener) {
		competitorsReceiver.addListener(competitorsListener);
	}
	
	@Override
	public void unsubscribeCompetitors(ICompetitorsListener competitorsListener) {
		competitorsReceiver.removeListener(competitorsListener);
	}

	@Override
	public synchronized void start(Object reference) {
		// The first reference starts the underlying subscriber; later references only join the
		// list, so start() runs once per idle-to-active transition.
		if (subscribers.size() == 0)
			start();
		
		// Duplicate references are kept once, so a single stop call from that reference releases
		// it.
		if (! subscribers.contains(reference))
			subscribers.add(reference);
	}
	
	@Override
	public synchronized void stop(Object reference) {
		// Removing an unknown or already removed reference is ignored, but if the list is then
		// empty stop() still runs, even when it was already stopped.
		subscribers.remove(reference);
		
		if (subscribers.size() == 0)
			stop();
	}
	
}
