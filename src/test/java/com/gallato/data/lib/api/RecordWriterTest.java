/*
 * Checks the frame layout that RecordWriter.allocate_and_encode produces: an int id, an int body
 * size, then the body, with a list encoded as its frames back to back.
 */
package com.gallato.data.lib.api;

import com.gallato.data.lib.api.protocol.Ack;
import com.gallato.data.lib.api.protocol.EmptyRecord;
import com.gallato.data.lib.api.protocol.PingRequest;
import com.gallato.data.lib.api.protocol.RecordInfo;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class RecordWriterTest
{
  @Test
  void frameIsIdThenBodySizeThenBody()
  {
    ByteBuffer frame = RecordWriter.allocate_and_encode(new PingRequest(1234L));

    // The buffer is returned ready to read, position 0 and limit at the end of its array, with no
    // flip needed.
    assertEquals(0, frame.position());
    assertEquals(frame.array().length, frame.limit());
    assertEquals(0x0A000000, frame.getInt());
    // The body of a PingRequest is the single long, so its size is 8.
    assertEquals(8, frame.getInt());
    assertEquals(1234L, frame.getLong());
    assertFalse(frame.hasRemaining());
  }

  @Test
  void listIsTheFramesOneAfterTheOther()
  {
    ByteBuffer frames = RecordWriter.allocate_and_encode(List.of(new Ack(5L), new EmptyRecord(), new PingRequest(7L)));

    // Each RecordInfo reads one header from the shared buffer and each record constructor reads
    // its body, so the three frames are taken in turn.
    RecordInfo ack = new RecordInfo(frames);
    assertEquals(GallaToProtocol.Major.Ack, ack.getId());
    assertEquals(5L, new Ack(frames).getMsn());
    RecordInfo empty = new RecordInfo(frames);
    assertEquals(0, empty.getId());
    assertEquals(0, empty.getRecordSize());
    RecordInfo ping = new RecordInfo(frames);
    assertEquals(7L, new PingRequest(ping, frames).getTime());
    assertFalse(frames.hasRemaining());
  }
}
