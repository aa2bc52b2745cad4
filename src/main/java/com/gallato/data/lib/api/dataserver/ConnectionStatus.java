package com.gallato.data.lib.api.dataserver;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.protocol.RecordInfo;

import java.nio.ByteBuffer;

/**
 * Tells the clients of a live data server whether the server itself gets data from its source.
 */
public class ConnectionStatus implements IRecord
{

  /**
   * The body is one short, written as 1 or 0.
   */
  public ConnectionStatus(boolean connectedToDataSource)
  {
    this.connectedToDataSource = connectedToDataSource;
  }

  // Construct record from buffer
  public ConnectionStatus(ByteBuffer buffer)
  {
    // The flag takes a short, as in LiveDataRequest
    connectedToDataSource = buffer.getShort() != 0;
  }

  @Override
  public RecordInfo getHeader()
  {
    // The body size is one short, matching toBuffer and the buffer constructor.
    return new RecordInfo(GallaToProtocol.Major.CONNECTION_STATUS, Short.BYTES);
  }

  @Override
  public void toBuffer(ByteBuffer buffer)
  {
    // Reading treats any non-zero short as connected, so only 1 and 0 need to be written.
    buffer.putShort((short) (connectedToDataSource ? 1 : 0));
  }

  public boolean getConnectedToDataSource()
  {
    return connectedToDataSource;
  }

  @Override
  public String toString()
  {
    return "Connection status: " + (connectedToDataSource ? "connected" : "not connected") + " to data source";
  }

  private final boolean connectedToDataSource;
}
