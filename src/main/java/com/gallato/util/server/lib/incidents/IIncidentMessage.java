package com.gallato.util.server.lib.incidents;

import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public interface IIncidentMessage {

    /**
     * The event-bus address the message is sent to.
     */
    String getType();

    /**
     * The parser is handed to every message; see IDateTimeParser for its use.
     */
    JsonObject toJson(IDateTimeParser dateTimeParser);
}
