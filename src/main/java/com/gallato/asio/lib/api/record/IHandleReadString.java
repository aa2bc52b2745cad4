package com.gallato.asio.lib.api.record;

import com.gallato.asio.lib.api.IOMessageCode;

public interface IHandleReadString
{
  /**
   * @param string
   *          - the line without its terminator; null unless error is OK
   */
  void handle_read_string(String string, IOMessageCode error);
}
