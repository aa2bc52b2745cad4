package com.gallato.dataflow.lib.api.live;

/**
 * Receives the values of one subscribed descriptor.
 */
public interface ILiveDataListener {

    /**
     * Called once for each value of the subscribed descriptor.
     */
    void liveData(byte[] data);

    /**
     * Called when the server has accepted the subscription.
     */
    default void liveDataReady() {
    }
}
