package com.gallato.util.lib.api.autolog;

/**
 * A logging backend; Logger finds the implementation through java.util.ServiceLoader.
 */
public interface ILoggerFactory {
	/**
	 * Logger.getLogger passes the name through unchanged, for a class its full name.
	 */
	Logger getLogger(String name);
}
