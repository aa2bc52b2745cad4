package com.gallato.message.system.lib.api.server;

/**
 * Handed with each record to IServerRecordCallback; no member is used yet, and the server socket
 * passes null.
 */
public interface IAckProcessed {

}
