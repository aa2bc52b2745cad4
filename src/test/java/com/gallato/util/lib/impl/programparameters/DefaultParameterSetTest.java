/*
 * Tests DefaultParameterSet, which reads name:value lines from one or more files. Later files
 * override earlier ones, and names match regardless of case. The typed getters parse values and
 * return a default or fallback when parsing fails, and reload rereads the files. The set also
 * holds filebase and host entries derived from the file's location.
 */
package com.gallato.util.lib.impl.programparameters;

import com.gallato.util.lib.api.programparameters.IParameterSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class DefaultParameterSetTest {

	@TempDir
	Path dir;

	private URI file(String name, String... lines) throws Exception {
		// Writes the lines to a file in the temporary folder in ISO-8859-1 and returns its URI.
		return Files.write(dir.resolve(name), List.of(lines), StandardCharsets.ISO_8859_1).toUri();
	}

	@Test
	void readsFilesInOrder() throws Exception {
		URI first = file("first.par",
				"Port:1113",
				"Host:example",
				"Ratio: 2.5",
				"Big:12345678901",
				"Flag:1",
				"Unit:SECONDS",
				"Start:2020-01-02 03:04:05",
				"Id:123e4567-e89b-12d3-a456-426614174000",
				"Url:http://a/b:c",
				"Cache:file:/tmp/cache",
				"no colon here");
		// PORT overrides Port from the first file despite the case difference, and "-host:"
		// removes Host, so isParameter is false for it afterwards.
		URI second = file("second.par", "PORT:2000", "-host:", "Extra:x");
		IParameterSet set = new DefaultParameterSet(List.of(first, second), 0);
		// The line without a colon does not keep the set from being ready.
		assertTrue(set.isReady());
		assertEquals(2000, set.getParameterInt("port"));
		assertFalse(set.isParameter("HOST"));
		assertEquals("x", set.getParameter("extra"));
		// Only the first colon splits name from value, so values that contain colons, like this
		// URL and the file URI, stay whole.
		assertEquals("http://a/b:c", set.getParameter("URL"));
		assertEquals(new java.io.File("/tmp/cache").toURI(), set.getParameterURI("cache"));
		assertEquals(2.5, set.getParameterDouble("ratio"));
		assertEquals(12345678901L, set.getParameterLong("big"));
		assertTrue(set.getParameterBoolean("flag"));
		assertEquals(TimeUnit.SECONDS, set.getParameterEnum(TimeUnit.class, "unit"));
		// 2020-01-02 03:04:05 read as UTC is 1577923200 s for the day plus 11045 s, times 1000.
		assertEquals(1577934245000L, set.getParameterDateLong("start"));
		assertEquals(UUID.fromString("123e4567-e89b-12d3-a456-426614174000"), set.getParameterUUID("id"));
		// The file's folder is the base for relative names.
		assertEquals(dir.toUri().getPath().replaceAll("/$", ""), set.getParameter("filebase").substring("file:".length()));
		// reload rereads the files from disk, so the new port 3000 replaces 2000.
		Files.write(dir.resolve("second.par"), List.of("port:3000"));
		set.reload();
		assertEquals(3000, set.getParameterInt("Port"));
	}

	@Test
	void typedGettersFallBackToDefaults() throws Exception {
		IParameterSet set = new DefaultParameterSet(file("p.par", "n:abc", "flag:true", "empty:", "unit:seconds", "start:yesterday"), 0);
		// "abc" does not parse as an int, so the default 7 comes back, the same as for a missing
		// name.
		assertEquals(7, set.getParameterInt("n", 7));
		assertEquals(7, set.getParameterInt("missing", 7));
		assertTrue(set.getParameterBoolean("flag", true));
		// An empty value counts as unset, so the default "d" is returned.
		assertEquals("d", set.getParameter("empty", "d"));
		// "seconds" does not match the constant name SECONDS, so the enum getter returns
		// NANOSECONDS instead.
		assertEquals(TimeUnit.NANOSECONDS, set.getParameterEnum(TimeUnit.class, "unit"));
		// An unparseable date gives -1 when no default is passed; with a default, an empty value
		// gives that default, here 5.
		assertEquals(-1, set.getParameterDateLong("start"));
		assertEquals(5, set.getParameterDateLong("empty", 5));
	}

	@Test
	void nonUuidTextMakesDistinctUuids() throws Exception {
		IParameterSet set = new DefaultParameterSet(file("u.par", "a:ABCD1", "b:ABCD2", "c:AB"), 0);
		// Text that is not a UUID is packed by character code: the expected values put "ABCD"
		// (0x41 to 0x44) in the most significant long and "1" (0x31) in the least, while "AB"
		// fills only 0x4142.
		assertEquals(new UUID(0x41424344L, 0x31L), set.getParameterUUID("a"));
		assertNotEquals(set.getParameterUUID("a"), set.getParameterUUID("b"));
		assertEquals(new UUID(0x4142L, 0L), set.getParameterUUID("c"));
	}

	@Test
	void webBaseKeepsPortRootSlashAndSecureAddresses() throws Exception {
		DefaultParameterSet set = new DefaultParameterSet(file("w.par", "x:y"), 0);
		// With filebase cleared, setupDefaultParameters fills it from the web URI: host keeps the
		// scheme and port, and filebase is the folder without the file name or trailing slash.
		set.setParameter("filebase", "");
		set.setupDefaultParameters(new URI("http://example.org:8080/pars/w.par"));
		assertEquals("http://example.org:8080", set.getParameter("host"));
		assertEquals("http://example.org:8080/pars", set.getParameter("filebase"));
		// Replacing the file name of a URL that ends in the root slash keeps that slash just once.
		assertEquals("http://example.org/w2.par", set.updateURLFileName(new URL("http://example.org/"), "w2.par").toString());
		assertEquals("https://example.org/logo.png", set.makeProperURL("https://example.org/logo.png").toString());
	}

	@Test
	void missingFileIsNotReady() throws Exception {
		IParameterSet set = new DefaultParameterSet(dir.resolve("none.par").toUri(), 0);
		// A file that does not exist leaves the set not ready; the constructor does not throw.
		assertFalse(set.isReady());
	}
}
