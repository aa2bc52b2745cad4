/*
 * Checked exception that table implementations throw on a storage error, with or without a
 * message.
 */
package com.gallato.util.lib.api.seqtimedatatable;

/**
 * Data table exceptions
 *
 */
public class SeqTimeDataTableException extends Exception {
	public SeqTimeDataTableException(String message) {
		super (message);
	}
	public SeqTimeDataTableException() {
	}
}
