/*
 * An IDateTimeParser with no members, usable wherever toJson needs one.
 */
package com.gallato.util.server.lib.parser;

public class DefaultDateTimeParser implements IDateTimeParser {
}
