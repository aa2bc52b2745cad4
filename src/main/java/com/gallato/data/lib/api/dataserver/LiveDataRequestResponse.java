/*
 * The server's answer to a LiveDataRequest, as a record whose body is the request's own body, a
 * 2-byte status and a serialized message. The three static factories fix the status to OK, DENIED
 * or ERROR. create reads the same layout back from a buffer positioned at the body. getHeader adds
 * up the three parts, so RecordWriter can size the buffer before toBuffer writes them in that
 * order.
 */
package com.gallato.data.lib.api.dataserver;

import com.gallato.data.lib.api.GallaToProtocol;
import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.protocol.RecordInfo;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/**
 * The server's answer to a LiveDataRequest: the request, whether it was done, denied or failed,
 * and an optional message.
 */
public class LiveDataRequestResponse implements IRecord
{

  public static LiveDataRequestResponse createOK(LiveDataRequest request)
  {
    return new LiveDataRequestResponse(request, OK, null);
  }

  public static LiveDataRequestResponse createDenied(LiveDataRequest request, String reason)
  {
    return new LiveDataRequestResponse(request, DENIED, reason);
  }

  public static LiveDataRequestResponse createError(LiveDataRequest request, String message)
  {
    return new LiveDataRequestResponse(request, ERROR, message);
  }

  // Construct record from buffer
  public static LiveDataRequestResponse create(IRecordHeader header, ByteBuffer buffer)
  {
    // Java evaluates arguments left to right, so the request is read first, then the status, then
    // the message, in the same order toBuffer writes them.
    return new LiveDataRequestResponse(new LiveDataRequest(buffer), buffer.getShort(), SerializationHelper.getString(buffer));
  }

  private LiveDataRequestResponse(LiveDataRequest request, short status, String message)
  {
    this.request = request;
    this.status = status;
    this.message = message;
  }

  @Override
  public RecordInfo getHeader()
  {
    // The request counts only its body size, because toBuffer writes its body and not its header;
    // Short.BYTES is the 2-byte status.
    return new RecordInfo(GallaToProtocol.Major.LIVE_DATA_RESPONSE,
            request.getHeader().getRecordSize() + Short.BYTES + SerializationHelper.getStringSize(message));
  }

  @Override
  public void toBuffer(ByteBuffer buffer)
  {
    request.toBuffer(buffer);
    buffer.putShort(status);
    SerializationHelper.putString(buffer, message);
  }

  public LiveDataRequest getRequest()
  {
    return request;
  }

  public boolean isOK()
  {
    return status == OK;
  }

  public boolean isDenied()
  {
    return status == DENIED;
  }

  /**
   * @return the reason or the error, null for a request that was done
   */
  public String getMessage()
  {
    return message;
  }

  @Override
  public String toString()
  {
    // Any status other than 0 or 1, including an unexpected value read from the wire, is shown as
    // Error.
    return "Response to " + request + ": " + (isOK() ? "Ok" : isDenied() ? "Denied" : "Error")
            + (message != null ? " (" + message + ")" : "");
  }

  private final LiveDataRequest request;
  private final short status;
  private final String message;

  private static final short OK = 0;
  private static final short DENIED = 1;
  private static final short ERROR = 2;
}
