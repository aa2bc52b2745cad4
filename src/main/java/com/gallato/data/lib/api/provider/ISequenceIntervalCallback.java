/*
 * Receives the asynchronous answer of a sequence-interval request.
 */
package com.gallato.data.lib.api.provider;

import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;

public interface ISequenceIntervalCallback
{
  void setSequenceInterval(SequenceNumberResult result);
}
