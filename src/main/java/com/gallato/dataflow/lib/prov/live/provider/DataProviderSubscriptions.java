package com.gallato.dataflow.lib.prov.live.provider;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listeners of a live data provider, kept per descriptor. Nothing here is synchronized, so callers
 * must serialize access.
 */
public class DataProviderSubscriptions {

    public static class SubscriptionException extends Exception {
        public SubscriptionException() {}
        public SubscriptionException(String message) {
            super(message);
        }
    }

    public static class AlreadySet extends SubscriptionException {
        public AlreadySet(TypeDescriptor d) {
            super("Subscription already set: " + d);
        }
    }

    public static class NotSet extends SubscriptionException {
        public NotSet(TypeDescriptor d) {
            super("Subscription not set: " + d);
        }
    }

    private final Map<TypeDescriptor, List<ILiveDataListener>> subs = new HashMap<>();

    public void setListener(TypeDescriptor d, ILiveDataListener listener) {
        // Duplicates are kept: adding the same listener twice stores it twice, and one
        // clearListener call removes only one copy.
        List<ILiveDataListener> mySubscriptions = subs.computeIfAbsent(d, k -> new ArrayList<>());
        // The ArrayList keeps listeners in the order they were added, and remove matches them with
        // equals.
        mySubscriptions.add(listener);
    }

    /**
     * Remove the listener and return if there are remaining listeners for this descriptor
     * @param d type descriptor
     * @param listener listener to remove
     * @return true if there are other listeners, otherwise return false
     * @throws NotSet throws if no listener was set for this descriptor
     */
    public boolean clearListener(TypeDescriptor d, ILiveDataListener listener) throws NotSet {
        // A descriptor stays in the map only while its list is non-empty, so a missing key means
        // no listener was ever set or the last one was cleared.
        List<ILiveDataListener> mySubscriptions = subs.get(d);
        if (mySubscriptions==null)
            throw new NotSet(d);
        // Removing a listener that is not in the list changes nothing, yet the method still
        // returns whether listeners remain.
        mySubscriptions.remove(listener);
        if (mySubscriptions.isEmpty()) {
            subs.remove(d);
            return false;
        } else
            return true;
    }

    /**
     * Returns the live list, or null when the descriptor has no listeners.
     */
    public List<ILiveDataListener> getListener(TypeDescriptor d) {return subs.get(d);}

    /**
     * The key set is a live view, so clearing listeners while iterating over it fails.
     */
    public Set<TypeDescriptor> getSubscriptions() { return subs.keySet(); }

    public void clear() {
        // Drops every listener without notifying any of them.
        subs.clear();
    }

    public boolean isEmpty() {
        // Because emptied lists are removed, this is true exactly when no descriptor has a
        // listener.
        return this.subs.isEmpty();
    }
}
