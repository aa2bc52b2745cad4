/*
 * A sign-in record: a group string, an identifier string, a custom long and a keep-alive period,
 * written in that order after the header. signInFactory turns a SignIn id into a SignIn and any
 * other id into null. The reading constructor and toBuffer must keep the same field order, and
 * getHeader must count the same fields.
 */
package com.gallato.data.lib.api.protocol;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordFactory;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/**
 * First record of a connection, sent by the client and answered by the server: who signs in and
 * the keep-alive period the sender asks for. The meaning of custom depends on the connection.
 */
public class SignIn implements IRecord
{

  // Reads only sign-in records; any other id gives null
  public static final IRecordFactory signInFactory = new AbstractRecordFactory()
  {
    @Override
    public IRecord fromBuffer(RecordInfo info, ByteBuffer buffer)
    {
      // Any other id returns null without reading from the buffer, so the buffer position does not
      // move.
      return info.getId() == GallaToProtocol.Major.SignIn ? new SignIn(info, buffer) : null;
    }
  };

  public SignIn(String group, String identifier, long custom, Duration keepAlive)
  {
    this.group = group;
    this.identifier = identifier;
    this.custom = custom;
    this.keepAlive = keepAlive;
  }

  public SignIn(RecordInfo header, ByteBuffer buffer)
  {
    group = SerializationHelper.getString(buffer);
    identifier = SerializationHelper.getString(buffer);
    custom = buffer.getLong();
    // The keep-alive goes over the wire as a count of milliseconds and is rebuilt here as a
    // Duration in milliseconds.
    keepAlive = new Duration(buffer.getLong(), Duration.Unit.MILLISECONDS);
  }

  @Override
  public RecordInfo getHeader()
  {
    // The body is two serialized strings plus 16 bytes for custom and the keep-alive. For example,
    // strings taking 10 and 20 bytes give a 46-byte body.
    return new RecordInfo(GallaToProtocol.Major.SignIn,
            SerializationHelper.getStringSize(group) + SerializationHelper.getStringSize(identifier) + 2 * Long.BYTES);
  }

  @Override
  public void toBuffer(ByteBuffer buffer)
  {
    SerializationHelper.putString(buffer, group);
    SerializationHelper.putString(buffer, identifier);
    buffer.putLong(custom);
    buffer.putLong(keepAlive.inMillis());
  }

  public String get_group()
  {
    return group;
  }

  public String get_identifier()
  {
    return identifier;
  }

  public long custom()
  {
    return custom;
  }

  public Duration get_keep_alive()
  {
    return keepAlive;
  }

  @Override
  public String toString()
  {
    return "SignIn " + group + "/" + identifier + ", custom " + custom + ", keep-alive " + keepAlive;
  }

  private final String group;
  private final String identifier;
  private final long custom;
  private final Duration keepAlive;
}
