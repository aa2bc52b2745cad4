package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.data.DataOnlineBytes;

/**
 * Abstract interface for an object which handles the live and stored data (as a result of a
 * subscription) of an "online" type.
 * 
 */
public interface IOnlineDataReceiver
{
    /**
     * Called from the user message thread for each live record; online data has no stored
     * counterpart, so nothing is ever replayed.
     */
    public void onlineData(DataOnlineBytes data);
}
