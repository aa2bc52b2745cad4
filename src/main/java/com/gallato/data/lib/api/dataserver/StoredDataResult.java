package com.gallato.data.lib.api.dataserver;

import java.nio.ByteBuffer;

/**
 * Base of the stored-data answers: each carries a code telling whether the answer is complete.
 */
public abstract class StoredDataResult
{

  public enum Code
  {
    /**
     * The ordinal is the wire value, so the constants must keep their order and new ones go at the
     * end.
     */
    Done, NotComplete, Error;

    // On the wire the code is 2 bytes holding its ordinal
    public static Code fromBuffer(ByteBuffer buffer)
    {
      // A value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
      return values()[buffer.getShort()];
    }

    public void toBuffer(ByteBuffer buffer)
    {
      buffer.putShort((short) ordinal());
    }
  }

  public final Code code;

  protected StoredDataResult(Code code)
  {
    this.code = code;
  }

  public boolean done()
  {
    return code == Code.Done;
  }

  public boolean notComplete()
  {
    return code == Code.NotComplete;
  }

  public boolean error()
  {
    return code == Code.Error;
  }
}
