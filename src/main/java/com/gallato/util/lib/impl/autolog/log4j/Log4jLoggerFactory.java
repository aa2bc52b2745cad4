/*
 * Builds a new adapter around the log4j logger for the given name on every call, and reports its
 * backend as log4j.
 */
package com.gallato.util.lib.impl.autolog.log4j;

import com.gallato.util.lib.api.autolog.ILoggerFactory;
import com.gallato.util.lib.api.autolog.Logger;

import org.apache.logging.log4j.LogManager;

public final class Log4jLoggerFactory implements ILoggerFactory {

    public Logger getLogger(String name) {
        return new Log4jLogger(LogManager.getLogger(name));
    }

    public String getBackendIdentifier() {
        return "log4j";
    }
}
