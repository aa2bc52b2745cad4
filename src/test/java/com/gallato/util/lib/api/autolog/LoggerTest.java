/*
 * Checks that Logger.getLogger returns a logger whose class is named Log4jLogger.
 */
package com.gallato.util.lib.api.autolog;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LoggerTest {

	@Test
	void loggerBackendIsFoundAtRunTime() {
		assertEquals("Log4jLogger", Logger.getLogger(LoggerTest.class).getClass().getSimpleName());
	}
}
