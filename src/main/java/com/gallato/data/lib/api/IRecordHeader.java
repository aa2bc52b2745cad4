package com.gallato.data.lib.api;

/**
 * Header of a record on the wire: the record id, then the size of the body in bytes.
 */
public interface IRecordHeader
{
  int getId();

  /**
   * Size of the body only; the header itself is not counted.
   */
  int getRecordSize();

  /**
   * Both the major and the minor number are taken from the id.
   */
  int getMajorNumber();

  int getMinorNumber();
}
