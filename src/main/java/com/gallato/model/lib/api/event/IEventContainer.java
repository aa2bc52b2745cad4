package com.gallato.model.lib.api.event;

import java.util.List;

/**
 * A container for events.
 */
public interface IEventContainer {
	/**
	 * Get the list of events.
	 * 
	 * @return List of events.
	 */
	List<IEvent> getEvents();
}
