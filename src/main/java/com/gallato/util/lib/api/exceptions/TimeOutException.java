package com.gallato.util.lib.api.exceptions;

import java.net.URI;

/**
 * Reading from the URI took longer than allowed.
 */
public class TimeOutException extends Exception {

	public TimeOutException(URI uri) {
		// The message is the fixed text followed by the URI.
		super("Time out reading " + uri);
	}
}
