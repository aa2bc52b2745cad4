/*
 * Declares a per-device check of whether an incident at a given timestamp may be forwarded.
 */
package com.gallato.util.server.lib.incidents;

public interface IIncidentForwarder {

    boolean canBeForwarded(long deviceId, long timestamp);
}
