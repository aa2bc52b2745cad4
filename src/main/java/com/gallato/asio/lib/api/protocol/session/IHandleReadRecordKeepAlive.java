package com.gallato.asio.lib.api.protocol.session;

import com.gallato.data.lib.api.IRecord;

/**
 * Empty keep-alive records never reach this handler.
 */
public interface IHandleReadRecordKeepAlive
{
  /**
   * @param record
   *          - null when the factory does not know the id
   */
  void handle_read_record_keep_alive(IRecord record);
}
