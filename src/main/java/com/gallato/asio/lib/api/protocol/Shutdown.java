/*
 * Protocol record whose body is the severity as a two-byte short, followed by the serialized
 * message string. create reads the fields in the same order that toBuffer writes them, and
 * getHeader gives the size of that body, so the three must change together.
 */
package com.gallato.asio.lib.api.protocol;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/**
 * Sent before a connection is closed: the severity, which the client takes as its reconnect delay
 * in seconds, and the reason.
 */
public class Shutdown implements IRecord
{

  public Shutdown(int severity, String message)
  {
    this.severity = severity;
    this.message = message;
  }

  public static IRecord create(RecordInfo header, ByteBuffer buffer)
  {
    // The buffer is positioned at the body start; the short read here must come before the string,
    // matching toBuffer.
    return new Shutdown(buffer.getShort(), SerializationHelper.getString(buffer));
  }

  @Override
  public RecordInfo getHeader()
  {
    // The body size is 2 bytes for the short plus the string's encoded size.
    return new RecordInfo(GallaToProtocol.Major.Shutdown, Short.BYTES + SerializationHelper.getStringSize(message));
  }

  @Override
  public void toBuffer(ByteBuffer buffer)
  {
    // The cast keeps only the low 16 bits, so severities outside the short range do not read back
    // unchanged.
    buffer.putShort((short) severity);
    SerializationHelper.putString(buffer, message);
  }

  public int getSeverity()
  {
    return severity;
  }

  @Override
  public String toString()
  {
    return "Shutdown (severity " + severity + ") " + message;
  }

  private final int severity;
  private final String message;
}
