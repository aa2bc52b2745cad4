package com.gallato.model.server.lib.api;

import java.util.UUID;

/**
 * An event as the stored data server hands it out.
 */
public interface IEvent {

    /**
     * Comparators.compareUUIDs orders a null id before any other.
     */
    UUID getId();
}
