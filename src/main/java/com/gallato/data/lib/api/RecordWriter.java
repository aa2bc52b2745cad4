package com.gallato.data.lib.api;

import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Encodes records for the wire: for each record its header (id, then body size) and its body.
 */
public class RecordWriter
{
  /**
   * @return a flipped buffer whose whole backing array is the record
   */
  public static ByteBuffer allocate_and_encode(IRecord record)
  {
    return allocate_and_encode(Collections.singletonList(record));
  }

  /**
   * @return a flipped buffer whose whole backing array is the records, one after the other
   */
  public static ByteBuffer allocate_and_encode(List<IRecord> records)
  {
    // An empty list gives a buffer of zero bytes.
    int size = 0;
    for (IRecord record : records)
    {
      // Each record takes a header of RecordInfo.size bytes plus its body; for example, a 2-byte
      // body takes 10 bytes.
      size += RecordInfo.size + record.getHeader().getRecordSize();
    }
    ByteBuffer buffer = ByteBuffer.allocate(size);
    for (IRecord record : records)
    {
      // RecordInfo(ByteBuffer) reads this header back
      IRecordHeader header = record.getHeader();
      buffer.putInt(header.getId());
      buffer.putInt(header.getRecordSize());
      // This must write exactly getRecordSize() bytes, or the next header lands in the wrong place
      // or the buffer overflows.
      record.toBuffer(buffer);
    }
    // The limit becomes the number of bytes written, ready for reading.
    buffer.flip();
    return buffer;
  }
}
