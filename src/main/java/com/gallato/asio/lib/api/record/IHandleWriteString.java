package com.gallato.asio.lib.api.record;

import com.gallato.asio.lib.api.IOMessageCode;

public interface IHandleWriteString
{
  void handle_write_string(IOMessageCode error);
}
