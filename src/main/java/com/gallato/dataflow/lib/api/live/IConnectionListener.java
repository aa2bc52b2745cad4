package com.gallato.dataflow.lib.api.live;

/**
 * Told of the state of a live data provider's connection.
 */
public interface IConnectionListener {

    void connected();

    void disconnected();

    void connectError(String message);
}
