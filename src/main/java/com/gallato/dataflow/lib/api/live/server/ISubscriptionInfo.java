package com.gallato.dataflow.lib.api.live.server;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;

/**
 * Told of the subscriptions of a live data server's clients.
 */
public interface ISubscriptionInfo {

    /**
     * DataServerSubscriptions passes the subscribed object's hashCode as subscriber.
     */
    void addedSubscription(TypeDescriptor descriptor, int subscriber);

    /**
     * The descriptor got its first subscriber.
     */
    void someSubscriptions(TypeDescriptor descriptor);

    /**
     * DataServerSubscriptions calls this for every removal, and before noSubscriptions when the
     * removed one was the last.
     */
    void removedSubscription(TypeDescriptor descriptor, int subscriber);

    /**
     * The descriptor's last subscriber left.
     */
    void noSubscriptions(TypeDescriptor descriptor);
}
