package com.gallato.util.server.lib.impl.incidents.message.event;

import com.gallato.util.server.lib.impl.incidents.message.AbstractMessage;
import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

/**
 * Message representing an abstract event message.
 * <p>
 * An abstract event message represents a message coming from an event.
 */
public abstract class AbstractEventMessage extends AbstractMessage
{

	private final String eventId;

	/**
	 * Default constructor
	 * 
	 * @param receivedTimestamp
	 *            the message's received timestamp, as extracted from the message.
	 * @param eventId
	 *            the event's unique identifier.
	 */
	public AbstractEventMessage(long receivedTimestamp, String eventId)
	{
		super(receivedTimestamp);
		this.eventId = eventId;
	}

	/**
	 * Json constructor
	 * 
	 * @param jsonObject
	 *            the {@link JsonObject} that represents the information contained in the message.
	 */
	public AbstractEventMessage(JsonObject jsonObject)
	{
		super(jsonObject);
		// A missing "eventId" key leaves the id null rather than failing; toJson then writes it
		// back under the same key.
		this.eventId = jsonObject.getString("eventId");
	}

	/**
	 * @return event's unique identifier
	 */
	public String getEventId()
	{
		return eventId;
	}

	/**
	 * Key names here must match the JSON constructor so a message survives a round trip.
	 */
	@Override
	public JsonObject toJson(IDateTimeParser dateTimeParser)
	{
		// The parent fills the common fields first, so this only adds "eventId" on top of them.
		JsonObject json = super.toJson(dateTimeParser);
		json.put("eventId", eventId);
		return json;
	}

}
