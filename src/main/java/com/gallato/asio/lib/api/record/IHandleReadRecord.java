package com.gallato.asio.lib.api.record;

import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.data.lib.api.IRecord;

public interface IHandleReadRecord
{
  /**
   * @param record
   *          - null when the factory does not know the id, or when error is not OK
   */
  void handle_read_record(IRecord record, IOMessageCode error);
}
