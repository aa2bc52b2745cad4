package com.gallato.dataflow.lib.api.live.server;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;

/**
 * Serves live data: each value sent for a descriptor goes to the clients subscribed to it.
 */
public interface ILiveDataServer {

    /**
     * Registered callbacks are told each time a descriptor gains or loses a subscriber.
     */
    void addSubscriptionInfo(ISubscriptionInfo subscriptionInfo);

    void removeSubscriptionInfo(ISubscriptionInfo subscriptionInfo);

    void send(TypeDescriptor descriptor, byte[] bytes);

    /**
     * Whether the server's own data source is connected.
     */
    void setConnectionStatus(boolean connectedToDataSource);

    void cancel();
}
