package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;

/**
 * Abstract interface for an object which handles the live and stored data (as a result of a
 * subscription) of a "last update" type.
 * 
 */
public interface ILatestDataReceiver
{
    /**
     * Called once per record from the user message thread; live is true for records from the
     * stream and false for records fetched from stored data.
     */
    public void latestData(DataLatestBytes data, boolean live);
}
