/*
 * Checks that each stored data request and answer record survives encoding and decoding with all
 * its fields intact. The wire helper encodes a record the way a sender does and decodes it through
 * the header and the stored record factory, as the receiving socket does. The old layouts are
 * decoded directly with their own constructors. A final case builds a raw answer body by hand to
 * check how the reader counts interval pairs.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.RecordWriter;
import com.gallato.data.lib.api.dataserver.StoredDataResult.Code;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;
import com.gallato.data.lib.api.dataserver.sequence.DataSequenceTimeBytes;
import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetBase;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetControlsByCourseArea;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetEvent;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetRace;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceNumber;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceNumberV1;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutControlsByCourseArea;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutEvent;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutRace;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceNumber;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceNumberV1;
import com.gallato.util.lib.api.IntIntervals;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class StoredRecordFactoryTest {
	private static final UUID event = UUID.randomUUID();
	private static final UUID race = UUID.randomUUID();
	private static final TypeDescriptor descriptor = new TypeDescriptor(event, race, 0x11);
	/**
	 * Two separate ranges, 1 to 3 and 10 to 12, so that more than one interval is encoded;
	 * intervals are compared by their toString.
	 */
	private static final IntIntervals intervals = IntIntervals.union(new IntIntervals(1, 3), new IntIntervals(10, 12));

	/**
	 * Encodes the record as the sender writes it and decodes it as the receiver's socket does,
	 * through the header and the stored record factory; the whole record must be read.
	 */
	@SuppressWarnings("unchecked")
	static <T extends IRecord> T wire(T record) {
		// The factory must pick the type from the header alone, and it must consume every encoded
		// byte; a decoder that read too little or too much would fail on hasRemaining.
		ByteBuffer buffer = RecordWriter.allocate_and_encode(record);
		IRecord read = new StoredRecordFactory().readRecord(new RecordInfo(buffer), buffer);
		assertEquals(record.getClass(), read.getClass());
		assertFalse(buffer.hasRemaining());
		return (T) read;
	}

	@Test
	void requestsSurviveTheWire() {
		// A reference number of 0xfffff is round-tripped to check that large values keep all their
		// bits.
		GetSequenceNumber number = wire(refNum(new GetSequenceNumber(descriptor, 1000, 2000, null), 0xfffff));
		assertEquals(0xfffff, number.getRefNum());
		assertEquals(descriptor, number.getDescriptor());
		assertEquals(1000, number.getFromTime());
		assertEquals(2000, number.getToTime());

		GetSequenceData data = wire(refNum(new GetSequenceData(descriptor, intervals, 7, 50, null), 2));
		assertEquals(2, data.getRefNum());
		assertEquals(descriptor, data.getDescriptor());
		assertEquals(intervals.toString(), data.getIntervals().toString());
		assertEquals(7, data.getFirstSequenceNumber());
		assertEquals(50, data.getMaxCount());
		// no first sequence number, and a count over the server's limit
		data = wire(new GetSequenceData(descriptor, intervals, null, 10000, null));
		assertNull(data.getFirstSequenceNumber());
		assertEquals(4096, data.getMaxCount());

		GetLatestData latest = wire(refNum(new GetLatestData(descriptor, null), 3));
		assertEquals(3, latest.getRefNum());
		assertEquals(descriptor, latest.getDescriptor());

		GetEvent getEvent = wire(new GetEvent(4, event));
		assertEquals(4, getEvent.getRefNum());
		assertEquals(event, getEvent.getEventId());
		GetRace getRace = wire(new GetRace(5, event, race));
		assertEquals(5, getRace.getRefNum());
		assertEquals(event, getRace.getEventId());
		assertEquals(race, getRace.getRaceId());
		GetControlsByCourseArea controls = wire(new GetControlsByCourseArea(6, event, 42));
		assertEquals(6, controls.getRefNum());
		assertEquals(event, controls.getEventId());
		assertEquals(42, controls.getCourseAreaId());
	}

	@Test
	void answersSurviveTheWire() {
		// The result is made with code Done, sequences 5 to 9 and times 1000 to 2000, and each
		// bound is checked after decoding.
		SequenceNumberResult number = wire(new PutSequenceNumber(0xfffff, SequenceNumberResult.make(Code.Done, 5, 1000, 9, 2000))).getData();
		assertEquals(Code.Done, number.code);
		assertEquals(5, number.sequenceInterval.getFirst());
		assertEquals(9, number.sequenceInterval.getLast());
		assertEquals(1000, number.timeInterval.getFirst());
		assertEquals(2000, number.timeInterval.getLast());

		// The second value has a two-byte payload, so its length must be encoded and not assumed
		// to be one byte.
		PutSequenceData putData = wire(new PutSequenceData(2, new SequenceDataResult(
				List.of(new DataSequenceTimeBytes(1, 1000, new byte[] { 1 }), new DataSequenceTimeBytes(2, 1100, new byte[] { 2, 3 })),
				intervals, Code.NotComplete)));
		assertEquals(2, putData.getRefNum());
		assertEquals(Code.NotComplete, putData.getData().code);
		assertEquals(intervals.toString(), putData.getData().intervals.toString());
		// Copied to a list so that values can be picked by position.
		List<DataSequenceTimeBytes> values = List.copyOf(putData.getData().data);
		assertEquals(2, values.size());
		assertEquals(2, values.get(1).getSequence());
		assertEquals(1100, values.get(1).getTime());
		assertArrayEquals(new byte[] { 2, 3 }, values.get(1).getBytes());

		UUID object = UUID.randomUUID();
		LatestDataResult latest = wire(new PutLatestData(3, new LatestDataResult(List.of(StoredDataOverTcp.latestData(object, 1500)), Code.Done))).getData();
		assertEquals(Code.Done, latest.code);
		assertEquals(object, latest.data.iterator().next().getIdentifier());
		assertEquals(1500, latest.data.iterator().next().getTimestamp());

		// The event and race are given as lambdas that supply only an id, and only the id is
		// checked after decoding.
		assertEquals(event, wire(new PutEvent(4, () -> event)).getEvent().getId());
		// A missing event is written and read back as null.
		assertNull(wire(new PutEvent(4, null)).getEvent());
		PutRace putRace = wire(new PutRace(5, () -> event, () -> race));
		assertEquals(event, putRace.getEvent().getId());
		assertEquals(race, putRace.getRace().getId());
		PutControlsByCourseArea controls = wire(new PutControlsByCourseArea(6, event, 42, List.of(object, race)));
		assertEquals(6, controls.getRefNum());
		assertEquals(event, controls.getEventId());
		assertEquals(42, controls.getCourseAreaId());
		// The order of the control point ids must survive encoding.
		assertEquals(List.of(object, race), controls.getControlPointIds());
	}

	@Test
	void oldLayoutSurvivesTheWire() {
		// Decoded with the V1 constructors instead of through the factory, since the header size
		// is what tells the old layout apart.
		ByteBuffer buffer = RecordWriter.allocate_and_encode(refNum(new GetSequenceNumberV1(descriptor, 1000, true, null), 7));
		RecordInfo header = new RecordInfo(buffer);
		// the size the servers tell the old layout by
		assertEquals(46, header.getRecordSize());
		GetSequenceNumberV1 request = new GetSequenceNumberV1(header, buffer);
		assertEquals(7, request.getRefNum());
		assertEquals(descriptor, request.getDescriptor());
		assertEquals(1000, request.getTime());
		assertEquals(true, request.requestFirst());

		// A single-point answer, sequence 5 at time 1000, as the old layout carries one sequence
		// number with its time.
		buffer = RecordWriter.allocate_and_encode(new PutSequenceNumberV1(7, SequenceNumberResult.make(Code.Done, 5, 1000, 5, 1000)));
		PutSequenceNumberV1 answer = new PutSequenceNumberV1(new RecordInfo(buffer), buffer);
		assertEquals(7, answer.getRefNum());
		assertEquals(5, answer.getData().sequenceInterval.getFirst());
		assertEquals(1000, answer.getData().timeInterval.getFirst());
	}

	/**
	 * Sets the reference number and returns the same object, so a request can be numbered inline
	 * inside wire().
	 */
	private static <T extends GetBase<?>> T refNum(T get, int refNum) {
		get.setRefNum(refNum);
		return get;
	}

	@Test
	void sequenceDataWithOverlappingPairsIsSizedByTheCountSent() {
		// After the result code, the body holds a pair count of 2, the overlapping pairs 1 to 2
		// and 2 to 3, then the value section length 17 followed by exactly 17 bytes: two longs and
		// one byte.
		ByteBuffer body = ByteBuffer.allocate(2 + 4 + 2 * 8 + 4 + 17);
		Code.Done.toBuffer(body);
		body.putInt(2).putInt(1).putInt(2).putInt(2).putInt(3).putInt(17).putLong(1).putLong(1000).put((byte) 7).flip();
		// The reader must take both pairs because 2 were sent, even though they merge into the
		// single interval 1 to 3; it must also read one value from the 17-byte section.
		PutSequenceData read = (PutSequenceData) new StoredRecordFactory().readRecord(new RecordInfo(0x20500000, body.limit()), body);
		assertEquals(1, read.getData().data.size());
		assertEquals(new IntIntervals(1, 3).toString(), read.getData().intervals.toString());
	}
}
