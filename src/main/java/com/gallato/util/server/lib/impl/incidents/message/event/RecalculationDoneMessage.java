package com.gallato.util.server.lib.impl.incidents.message.event;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

/**
 * Message representing an recalculation done message.
 */

public class RecalculationDoneMessage extends AbstractEventMessage
{
	private final String raceId;

	/**
	 * Default constructor
	 * 
	 * @param receivedTime
	 *            the message's received timestamp, as extracted from the message.
	 * @param eventId
	 *            the event's unique identifier.
	 * @param raceId
	 *            the race's unique identifier.
	 */
	public RecalculationDoneMessage(long receivedTime, String eventId, String raceId)
	{
		super(receivedTime, eventId);
		this.raceId = raceId;
	}

	@Override
	public String getType()
	{
		return "event_recalculation_done";
	}

	/**
	 * @return race's unique identifier
	 */
	public String getRaceId()
	{
		return raceId;
	}

	@Override
	public JsonObject toJson(IDateTimeParser dateTimeParser)
	{
		JsonObject json = super.toJson(dateTimeParser);
		// Adds "raceId" after the event and base fields.
		json.put("raceId", raceId);
		return json;
	}
}
