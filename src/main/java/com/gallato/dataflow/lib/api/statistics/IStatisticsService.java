package com.gallato.dataflow.lib.api.statistics;

/**
 * Counts the connected clients of the servers per type.
 */
public interface IStatisticsService {

    void addClient(ClientType type);

    void removeClient(ClientType type);

    /**
     * The number of adds minus the number of removes for that type.
     */
    int getClientCount(ClientType type);
}
