package com.gallato.util.lib.api.autolog;

import java.util.ServiceLoader;

/**
 * The project's logger. Loggers come from the first ILoggerFactory registered in
 * META-INF/services; without one the class fails to load.
 */
public abstract class Logger {
	/**
	 * Resolved once, when the class loads. With no registered factory, orElseThrow fails class
	 * initialization, so every later use of Logger fails as well.
	 */
	private static final ILoggerFactory factory = ServiceLoader.load(ILoggerFactory.class).findFirst().orElseThrow();

	public static Logger getLogger(Class<?> c) {
		// Uses the fully qualified class name as the logger name.
		return getLogger(c.getName());
	}

	public static Logger getLogger(String name) {
		return factory.getLogger(name);
	}

	public abstract boolean isTraceEnabled();

	public abstract void trace(Object message);

	public abstract void debug(Object message);

	public abstract void info(Object message);

	public abstract void warn(Object message);

	public abstract void warn(Object message, Throwable t);

	public abstract void error(Object message);

	public abstract void error(Object message, Throwable t);

	public abstract void fatal(Object message);
}
