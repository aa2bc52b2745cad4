package com.gallato.dataflow.lib.api.live;

/**
 * Receives the answer to ILiveDataProvider.getTimeOfServer.
 */
public interface ITimeOfServer {

    /**
     * @param time        the server's UTC time in milliseconds
     * @param uncertainty how far off the time may be, in milliseconds
     */
    void gotTimeOfServer(long time, long uncertainty);
}
