/*
 * Base for incident messages: it holds the time a message was received and starts the JSON that
 * each subclass extends. Each subclass calls super.toJson and adds its own keys, so every
 * serialized message carries messageType and receivedTimestamp.
 */
package com.gallato.util.server.lib.impl.incidents.message;

import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.server.lib.incidents.IIncidentMessage;
import com.gallato.util.server.lib.parser.IDateTimeParser;

import io.vertx.core.json.JsonObject;

public abstract class AbstractMessage implements IIncidentMessage {
    private static final Logger LOGGER = com.gallato.util.lib.api.autolog.Logger.getLogger(AbstractMessage.class);

    private final long receivedTimestamp;

    public AbstractMessage(long receivedTimestamp) {
        this.receivedTimestamp = receivedTimestamp;
    }

    public AbstractMessage(JsonObject jsonObject) {
        // A missing key makes getLong return null, and unboxing that into the long field throws
        // NullPointerException, so input must contain receivedTimestamp.
        this.receivedTimestamp = jsonObject.getLong("receivedTimestamp");
    }

    public long getReceivedTimestamp() {
        return receivedTimestamp;
    }

    @Override
    public JsonObject toJson(IDateTimeParser dateTimeParser) {
        JsonObject jsonObject = new JsonObject();
        // getType is resolved on the concrete subclass, so the string written here is that
        // message's own type.
        jsonObject.put("messageType", getType());
        jsonObject.put("receivedTimestamp", receivedTimestamp);
        return jsonObject;
    }

}
