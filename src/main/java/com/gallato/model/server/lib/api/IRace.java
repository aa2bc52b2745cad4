package com.gallato.model.server.lib.api;

import java.util.UUID;

/**
 * A race of an event as the stored data server hands it out.
 */
public interface IRace {

    /**
     * Comparators.compareUUIDs orders a null id before any other.
     */
    UUID getId();
}
