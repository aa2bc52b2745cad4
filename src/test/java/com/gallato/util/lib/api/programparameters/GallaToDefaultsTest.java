/*
 * Tests GallaToDefaults.parseParameters, which fills Parameter objects from name=value arguments
 * and reports problems and usage on System.err. Each test swaps System.err for an in-memory stream
 * and puts the old one back afterwards, so the printed text can be checked. The tests expect the
 * port default, GallaToDefaults.DataServer_live_port, to be 1112; host has no default.
 */
package com.gallato.util.lib.api.programparameters;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GallaToDefaultsTest {

	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	private PrintStream oldErr;
	private Parameter port;
	private Parameter host;

	@BeforeEach
	void setUp() {
		oldErr = System.err;
		// Autoflush makes each print reach the buffer before the assertions read it.
		System.setErr(new PrintStream(err, true));
		port = new Parameter("port", GallaToDefaults.DataServer_live_port, "The port the live data is served on, for clients that sign in with a keep-alive.");
		host = new Parameter("host", null, "The upstream host.");
	}

	@AfterEach
	void tearDown() {
		System.setErr(oldErr);
	}

	@Test
	void acceptsGoodArguments() {
		// The value is split at the first '=', so host gets "a=b".
		assertTrue(GallaToDefaults.parseParameters(new String[] {"port=2000", "host=a=b"}, port, host));
		assertEquals(2000, port.getIntValue());
		assertEquals("a=b", host.getValue());
		assertEquals("", err.toString());
	}

	@Test
	void defaultsStayWhenNotGiven() {
		assertTrue(GallaToDefaults.parseParameters(new String[0], List.of(port, host)));
		assertEquals(1112, port.getIntValue());
		assertNull(host.getValue());
	}

	@Test
	void rejectsBadArgumentsWithUsage() {
		// Each case pairs a bad argument with the start of its message; an argument without '='
		// counts as unknown. The usage after the message shows the port default.
		String[][] cases = {{"port=x", "Parameter port takes a whole number, not 'x'"}, {"colour=red", "Unknown argument 'colour=red'"}, {"port", "Unknown argument 'port'"}};
		for (String[] bad : cases) {
			// Cleared so each case sees only its own output.
			err.reset();
			assertFalse(GallaToDefaults.parseParameters(new String[] {bad[0]}, port, host), bad[0]);
			String text = err.toString();
			assertTrue(text.startsWith(bad[1]), text);
			assertTrue(text.contains("port=1112"), text);
		}
	}

	@Test
	void helpPrintsOnlyTheUsage() {
		// help makes parsing fail even after a valid port=1, and the usage still shows the default
		// 1112 rather than the 1 given.
		assertFalse(GallaToDefaults.parseParameters(new String[] {"port=1", "help"}, List.of(port, host)));
		String[] lines = err.toString().split("\\R");
		// The usage starts with an empty line.
		assertEquals("", lines[0]);
		assertEquals("Arguments: name=value ..., or help", lines[1]);
		assertEquals("  port=1112", lines[2]);
		// The description is wrapped to 78 columns.
		assertEquals("      The port the live data is served on, for clients that sign in with a", lines[3]);
		assertEquals("      keep-alive.", lines[4]);
		// A null default prints as nothing after the '='.
		assertEquals("  host=", lines[5]);
	}
}
