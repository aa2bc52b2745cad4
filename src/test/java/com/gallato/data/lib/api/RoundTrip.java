package com.gallato.data.lib.api;

import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Encodes a record through RecordWriter and decodes it from the header and the body.
 */
public final class RoundTrip
{
  /**
   * @return the decoded record, after checking that it reads the whole body and encodes to the
   *         same bytes
   */
  @SuppressWarnings("unchecked")
  public static <R extends IRecord> R of(R record, IRecordFactory decoder)
  {
    ByteBuffer frame = RecordWriter.allocate_and_encode(record);
    RecordInfo header = new RecordInfo(frame);
    assertEquals(record.getHeader().getId(), header.getId());
    // After the header, only the body is left, so the frame holds this one record and nothing
    // more.
    assertEquals(frame.remaining(), header.getRecordSize());
    // The slice limits the decoder to the body, so the hasRemaining check proves it read exactly
    // all of it.
    ByteBuffer body = frame.slice();
    R decoded = (R) decoder.readRecord(header, body);
    assertFalse(body.hasRemaining());
    // Re-encoding must give the same bytes, which catches any field that decodes to a different
    // value.
    assertArrayEquals(frame.array(), RecordWriter.allocate_and_encode(decoded).array());
    return decoded;
  }
}
