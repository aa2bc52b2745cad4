/*
 * Runs one store-and-find scenario against the three ISeqTimeDataTable implementations: a simple
 * table, a B-tree in memory, and a B-tree whose nodes a NodeManager writes to files and reads
 * back. Extra tests check time lookups between items and answers from empty tables. Item n has
 * sequence n, time 1000 * n and a four-byte payload, so each time matches one sequence. find
 * returns one run at a time and null when nothing is left, so the caller loops from the last
 * sequence it got.
 */
package com.gallato.util.lib.api.seqtimedatatable;

import com.gallato.util.lib.api.seqtimedatatable.btreemem.SeqTimeDataTableBTreeMem;
import com.gallato.util.lib.api.seqtimedatatable.btreememdisk.NodeManager;
import com.gallato.util.lib.api.seqtimedatatable.btreememdisk.SeqTimeDataTableBTreeMemDisk;
import com.gallato.util.lib.api.seqtimedatatable.simple.SeqTimeDataTableSimple;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class SeqTimeDataTableTest {

	@TempDir
	Path dir;

	private static DataItem item(int seq) {
		return new DataItem(seq, 1000L * seq, new byte[] {(byte) seq, 1, 2, 3});
	}

	/**
	 * Inserts 0..199 out of order (with repeats), then finds them by sequence number and by time.
	 */
	private static void storeAndFind(ISeqTimeDataTable table) throws Exception {
		for (int i = 0; i < 200; i++) {
			// 37 and 200 share no factor, so (i * 37) % 200 visits each of 0..199 once, out of
			// order.
			table.insert(item((i * 37) % 200));
		}
		// The later assertions still find item(5), so this second insert with sequence 5 does not
		// replace the stored item.
		table.insert(new DataItem(5, 1L, new byte[0]));
		assertEquals(item(0), table.findFirst());
		assertEquals(item(199), table.findLast());
		// A B-tree answers a run from one leaf, at most max items; the caller asks again after the
		// last item it got.
		List<DataItem> found = new ArrayList<DataItem>();
		// Starts at 10 and then at one past the last sequence found; with at most 4 a run, a run
		// of 10..13 makes the next call start at 14.
		for (List<DataItem> run; (run = table.find(found.isEmpty() ? 10 : found.get(found.size() - 1).getSequence() + 1, 150, 4)) != null; ) {
			found.addAll(run);
		}
		assertEquals(IntStream.rangeClosed(10, 150).mapToObj(SeqTimeDataTableTest::item).collect(Collectors.toList()), found);
		// A maximum of 1 returns only the first item of the range.
		assertEquals(List.of(item(40)), table.find(40, 60, 1));
		// A range past every item gives null, not an empty list.
		assertNull(table.find(300, 400, 10));
		for (int seq : new int[] {0, 5, 77, 123, 199}) {
			// A time exactly on an item finds that item in both directions.
			assertEquals(item(seq), table.findFirstNotBefore(1000L * seq));
			assertEquals(item(seq), table.findLastNotAfter(1000L * seq));
		}
		// 200000 lies after the last time, 199000, and -1 before the first, 0.
		assertNull(table.findFirstNotBefore(200000));
		assertNull(table.findLastNotAfter(-1));
		// After clear only the item inserted next is found.
		table.clear();
		table.insert(item(7));
		assertEquals(List.of(item(7)), table.find(0, 200, 10));
	}

	@Test
	void simpleTableStoresAndFinds() throws Exception {
		storeAndFind(new SeqTimeDataTableSimple());
	}

	@Test
	void memoryBTreeStoresAndFinds() throws Exception {
		storeAndFind(new SeqTimeDataTableBTreeMem());
	}

	@Test
	void diskBTreeStoresAndFindsThroughNodeFiles() throws Exception {
		// At most 3 nodes in memory and 6 items a leaf: the others are written out and read back.
		NodeManager manager = new NodeManager(dir.toFile(), 3, 130);
		storeAndFind(new SeqTimeDataTableBTreeMemDisk(manager));
		// A second table sharing the same manager and its in-memory limit.
		ISeqTimeDataTable second = new SeqTimeDataTableBTreeMemDisk(manager);
		for (int i = 0; i < 100; i++) {
			second.insert(item(i));
		}
		try (Stream<Path> files = Files.walk(dir)) {
			// Node files are named N, two hex digits and .mtc, somewhere under the directory.
			assertTrue(files.anyMatch(p -> p.getFileName().toString().matches("N[0-9A-F]{2}\\.mtc")));
		}
		// The range starts at 98 and only 98 and 99 exist from there, within the maximum of 10.
		assertEquals(List.of(item(98), item(99)), second.find(98, 200, 10));
		assertEquals(item(50), second.findFirstNotBefore(50000));
	}

	@Test
	void bTreesFindTimesBeforeAfterAndBetweenLeaves() throws Exception {
		// Each B-tree gets 100 items; the disk one keeps its files in the subdirectory t.
		for (ISeqTimeDataTable table : new ISeqTimeDataTable[] {new SeqTimeDataTableBTreeMem(), new SeqTimeDataTableBTreeMemDisk(new NodeManager(new File(dir.toFile(), "t"), 3, 130))}) {
			for (int i = 0; i < 100; i++) {
				table.insert(item(i));
			}
			assertEquals(item(0), table.findFirstNotBefore(-1));
			assertEquals(item(99), table.findLastNotAfter(200000));
			for (int seq = 0; seq < 99; seq++) {
				// Time 1000 * seq + 500 lies between items seq and seq + 1, so not-before gives
				// the next item and not-after the one before; going up to seq 98 includes gaps
				// that fall between leaves.
				assertEquals(item(seq + 1), table.findFirstNotBefore(1000L * seq + 500));
				assertEquals(item(seq), table.findLastNotAfter(1000L * seq + 500));
			}
		}
	}

	@Test
	void emptyTablesAnswerNull() throws Exception {
		for (ISeqTimeDataTable table : new ISeqTimeDataTable[] {new SeqTimeDataTableSimple(), new SeqTimeDataTableBTreeMemDisk(new NodeManager(new File(dir.toFile(), "e"), 3, 130))}) {
			assertNull(table.findFirst());
			// An empty table answers null from find, not an empty list.
			assertNull(table.find(0, 10, 10));
			assertNull(table.findFirstNotBefore(0));
		}
	}
}
