package com.gallato.util.server.lib.impl.incidents.message.event;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Message representing a control point message.
 */
public class ControlPassingMessage extends AbstractEventMessage
{
	/**
	 * Race and route ids are the only fields not final, though nothing in this class reassigns
	 * them.
	 */
	private String raceId;
	private String routeId;

	private final String raceObjectId;
	private final String competitorId;
	private final JsonArray controlPassings;

	/**
	 * Default constructor
	 * 
	 * @param receivedTime
	 *            the message's received timestamp, as extracted from the message.
	 * @param eventId
	 *            the event's unique identifier.
	 * @param raceId
	 *            the race id
	 * @param routeId
	 *            the route id
	 * @param raceObjectId
	 *            the race object's identifier.
	 * @param competitorId
	 *            the competitor's unique identifier.
	 * @param controlPassings
	 *            a {@link JsonArray} containing objects with information on control point passes.
	 */

	public ControlPassingMessage(long receivedTime, String eventId, String raceId, String routeId, String raceObjectId, String competitorId, JsonArray controlPassings)
	{
		super(receivedTime, eventId);
		this.raceId = raceId;
		this.routeId = routeId;
		this.raceObjectId = raceObjectId;
		this.competitorId = competitorId;
		this.controlPassings = controlPassings;
	}

	/**
	 * Json constructor
	 * 
	 * @param jsonObject
	 *            the {@link JsonObject} that represents the information contained in the message.
	 */
	public ControlPassingMessage(JsonObject jsonObject)
	{
		super(jsonObject);
		// Each getString yields null for an absent key; none of these fields is checked.
		this.raceId = jsonObject.getString("raceId");
		this.routeId = jsonObject.getString("routeId");
		this.raceObjectId = jsonObject.getString("raceObjectId");
		this.competitorId = jsonObject.getString("competitorId");
		// The array is kept as given, not copied, so changes made through the caller's reference
		// show up in later toJson output.
		this.controlPassings = jsonObject.getJsonArray("controlPassings");
	}

	@Override
	public String getType()
	{
		// This type string differs from the class name; consumers dispatch on this value, so it
		// must stay stable.
		return "model_control_point_results";
	}

	/**
	 * @return race's unique identifier
	 */
	public String getRaceId()
	{
		return raceId;
	}

	/**
	 * @return competitor's unique identifier
	 */
	public String getCompetitorId()
	{
		return competitorId;
	}

	@Override
	public JsonObject toJson(IDateTimeParser dateTimeParser)
	{
		JsonObject json = super.toJson(dateTimeParser);

		json.put("raceId", raceId);
		json.put("routeId", routeId);
		json.put("raceObjectId", raceObjectId);
		json.put("competitorId", competitorId);
		// The stored array is put as is, so the output shares it with this message.
		json.put("controlPassings", controlPassings);
		return json;
	}
}
