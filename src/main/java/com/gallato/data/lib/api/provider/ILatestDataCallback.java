/*
 * Receives the asynchronous answer of a latest-data request.
 */
package com.gallato.data.lib.api.provider;

import com.gallato.data.lib.api.dataserver.latest.LatestDataResult;

public interface ILatestDataCallback
{
  void setLatestData(LatestDataResult result);
}
