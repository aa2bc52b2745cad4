package com.gallato.data.lib.api;

import com.gallato.data.lib.api.protocol.RecordInfo;

public class GallaToProtocol
{
  /**
   * Major values for ids of records.
   */
  public static class Major
  {
    /**
     * 0xFF000000, a negative int, keeps only the top byte of an id.
     */
    private static final int Mask = 0xff << 24;
    public static final int SignIn = 0x01 << 24;
    public static final int RequesPermission = 0x0c << 24;
    public static final int RequesPermissionReply = 0x0d << 24;
    public static final int Shutdown = 0x02 << 24;
    public static final int HandleAlias = 0x03 << 24;
    public static final int UTCTime = 0x06 << 24;
    public static final int PING_REQUEST = 0x0a << 24;
    public static final int PING_REPLY = 0x0b << 24;
    public static final int Ack = 0x07 << 24;
    public static final int EventRaceWithData = 0x10 << 24;
    public static final int EventWithData = 0x11 << 24;
    public static final int HandleWithData = 0x12 << 24;
    public static final int StoredDataProviderTCP = 0x20 << 24;
    public static final int LiveDataTCP = 0x21 << 24;
    public static final int Lommy = 0x30 << 24;

    public static final int SENSOR_DATA = 0x40 << 24; // 64
    /**
     * The major part and the type are packed into one id. For 0x30000005, getMajor gives
     * 0x30000000 (same as Lommy) and getType gives 5.
     */
    public static final int POSITION = 0x30 << 24 | 0x05;
    public static final int POSITION_MULTIPLE = 0x30 << 24 | 0x06;
    public static final int LOGON = 0x30 << 24 | 0x04;
    public static final int LOGOFF = 0x30 << 24 | 0x03;
    public static final int DISCONNECT = 0x30 << 24 | 0x02;

    public static final int Message = 0x31 << 24;

    public static final int Empty = 0;
    public static final int DEVICES_PER_SERVER = 0x50 << 24;
    /**
     * The 0x10 sits in bits 16 to 23, which neither mask covers, so getMajor gives LiveDataTCP and
     * getType gives 0 for this id.
     */
    public static final int LIVE_DATA_REQUEST = 0x21 << 24 | 0x10 << 16;
    public static final int LIVE_DATA_RESPONSE = 0x21 << 24 | 0x20 << 16;
    public static final int CONNECTION_STATUS = 0x21 << 24 | 0x30 << 16;
  }

  /**
   * the lower bits of the id are taken up by the type of the record
   */
  public static class Type
  {
    /**
     * Covers only the low 16 bits; bits 16 to 23 are outside both this mask and Major.Mask.
     */
    public static final int Mask = 0x00ffff;
  }

  /**
   * Gets the major part of the record id. See GallaToProtocol.Major
   */
  public static int getMajor(int id)
  {
    // The result keeps its place in the high bits, so compare it with Major constants and do not
    // treat it as a small number.
    return id & Major.Mask;
  }

  /**
   * Gets the type part of the record id. This is the sub-type for some combination of the major type
   */
  public static int getType(int id)
  {
    return id & Type.Mask;
  }

  /**
   * Gets the major part of the record id. See GallaToProtocol.Major
   */
  public static int getMajor(RecordInfo info)
  {
    return GallaToProtocol.getMajor(info.getId());
  }

  /**
   * Gets the type part of the record id. This is the sub-type for some combination of the major type
   */
  public static int getType(IRecordHeader info)
  {
    return GallaToProtocol.getType(info.getId());
  }
}
