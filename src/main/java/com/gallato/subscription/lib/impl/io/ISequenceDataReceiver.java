package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;

/**
 * Abstract interface for an object which handles the live and stored data (as a result of a
 * subscription) of a "sequence" type.
 * 
 */
public interface ISequenceDataReceiver
{
    /**
     * Called from the user message thread; live is false for records filled in from stored data,
     * which may arrive after later live records.
     */
    public void sequenceData(DataSequenceTimeBytes data, boolean live);
}
