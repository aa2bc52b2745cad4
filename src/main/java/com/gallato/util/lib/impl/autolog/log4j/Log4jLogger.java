/*
 * Adapts a log4j logger to the library's own Logger type by forwarding each level query and each
 * log call unchanged to the wrapped instance, so formatting and level filtering happen inside
 * log4j.
 */
package com.gallato.util.lib.impl.autolog.log4j;

import com.gallato.util.lib.api.autolog.Logger;

final class Log4jLogger extends Logger {
    private org.apache.logging.log4j.Logger logger;

    /**
     * Package-private, so instances come from the factory in this package; the given logger is
     * kept as is and every method dereferences it.
     */
    Log4jLogger(org.apache.logging.log4j.Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Callers can check these before building costly messages; the answer follows log4j's current
     * configuration for this logger.
     */
    public boolean isTraceEnabled() {
        return this.logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return this.logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return this.logger.isInfoEnabled();
    }

    public void trace(Object message, Throwable t) {
        this.logger.trace(message, t);
    }

    public void trace(Object message) {
        this.logger.trace(message);
    }

    public void debug(Object message, Throwable t) {
        this.logger.debug(message, t);
    }

    public void debug(Object message) {
        this.logger.debug(message);
    }

    public void info(Object message, Throwable t) {
        this.logger.info(message, t);
    }

    public void info(Object message) {
        this.logger.info(message);
    }

    public void warn(Object message, Throwable t) {
        this.logger.warn(message, t);
    }

    public void warn(Object message) {
        this.logger.warn(message);
    }

    public void error(Object message, Throwable t) {
        this.logger.error(message, t);
    }

    public void error(Object message) {
        this.logger.error(message);
    }

    public void fatal(Object message, Throwable t) {
        this.logger.fatal(message, t);
    }

    public void fatal(Object message) {
        this.logger.fatal(message);
    }
}
