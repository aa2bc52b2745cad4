package com.gallato.data.lib.api.dataserver;

import java.util.UUID;

/**
 * An event and one of its races; the race is null for the event as a whole.
 */
public record EventRace(UUID event, UUID race)
{
}
