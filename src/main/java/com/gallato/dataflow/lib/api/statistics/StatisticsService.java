/*
 * Counts clients per type in an EnumMap. A single object lock guards every read and update.
 */
package com.gallato.dataflow.lib.api.statistics;

import java.util.EnumMap;
import java.util.Map;

public class StatisticsService implements IStatisticsService {

    private final Map<ClientType, Integer> clients = new EnumMap<>(ClientType.class);

    @Override
    public synchronized void addClient(ClientType type) {
        clients.merge(type, 1, Integer::sum);
    }

    @Override
    public synchronized void removeClient(ClientType type) {
        // Merging -1 also covers a missing type. A removal before any add stores -1; one add then
        // one removal gives 0.
        clients.merge(type, -1, Integer::sum);
    }

    @Override
    public synchronized int getClientCount(ClientType type) {
        return clients.getOrDefault(type, 0);
    }
}
