/*
 * Receives the asynchronous answer of a sequence-data request.
 */
package com.gallato.data.lib.api.provider;

import com.gallato.data.lib.api.dataserver.sequence.SequenceDataResult;

public interface ISequenceDataCallback
{
  void setSequenceData(SequenceDataResult result);
}
