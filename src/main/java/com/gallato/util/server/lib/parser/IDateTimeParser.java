package com.gallato.util.server.lib.parser;

/**
 * Handed to every incident message's toJson; the messages write their dates as epoch milliseconds
 * and call no member of it.
 */
public interface IDateTimeParser {
}
