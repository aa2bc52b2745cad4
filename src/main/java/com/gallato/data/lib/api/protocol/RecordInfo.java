package com.gallato.data.lib.api.protocol;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecordHeader;

import java.nio.ByteBuffer;

/**
 * Header of a record: the id and the size of the body.
 */
public class RecordInfo implements IRecordHeader
{

  public RecordInfo(int id, int size)
  {
    this.id = id;
    this.recordSize = size;
  }

  // Reads a header as RecordWriter writes it: the id, then the body size
  public RecordInfo(ByteBuffer buffer)
  {
    // Java evaluates arguments left to right, so the id is read before the size.
    this(buffer.getInt(), buffer.getInt());
  }

  @Override
  public int getId()
  {
    return id;
  }

  @Override
  public int getRecordSize()
  {
    return recordSize;
  }

  @Override
  public int getMajorNumber()
  {
    return GallaToProtocol.getMajor(id);
  }

  @Override
  public int getMinorNumber()
  {
    // The minor number is the type part of the id.
    return GallaToProtocol.getType(id);
  }

  @Override
  public String toString()
  {
    // The id is shown in hex so that its major and type parts can be told apart.
    return "Record 0x" + Integer.toHexString(id) + " (" + recordSize + " bytes)";
  }

  private final int id;
  private final int recordSize;

  // size of a header on the wire: id and body size
  public static final int size = 4 + 4;
}
