/*
 * Event message built only from JSON, adding no fields beyond the event id the parent reads, and
 * reported under a fixed type string.
 */
package com.gallato.util.server.lib.impl.incidents.message.event;

import io.vertx.core.json.JsonObject;

/**
 * Message representing an event info update message.
 */

public class EventInfoUpdateMessage extends AbstractEventMessage

{

	public EventInfoUpdateMessage(JsonObject jsonObject)
	{
		super(jsonObject);
	}

	@Override
	public String getType()
	{
		return "event_info_update";
	}

}
