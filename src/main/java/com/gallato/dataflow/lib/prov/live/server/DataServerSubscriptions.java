/*
 * Keeps, for each TypeDescriptor, the set of subscriber objects plus a numeric handle taken from a
 * HandleSet; the handle is taken when a descriptor gets its first object and freed when it loses
 * its last, and the map entry goes with it. Every registered ISubscriptionInfo callback hears of
 * each object added or removed, which it sees only as the object's hashCode, and of a descriptor
 * gaining its first or losing its last subscriber. The class holds no locks, so the map, the
 * callback set and the HandleSet are all shared unguarded state.
 */
package com.gallato.dataflow.lib.prov.live.server;

import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.dataflow.lib.api.live.server.ISubscriptionInfo;
import com.gallato.util.lib.api.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DataServerSubscriptions<T> {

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

    /**
     * Holds one descriptor's handle and subscribers; the handle is fixed for the entry's lifetime
     * and is shared by every object subscribed to that descriptor.
     */
    public static class Entry<T> {
    	public final int handle; 
    	public final Set<T> objects;
        public Entry(short handle) {
            this.handle = handle;
            this.objects = new HashSet<>();
        }
    }
    
    private final Map<TypeDescriptor, Entry<T>> subs = new HashMap<>();
    private final Set<ISubscriptionInfo> info_callbacks = new HashSet<>();
    private final HandleSet handleSet = new HandleSet();
    
    public void addSubscriptionInfo(ISubscriptionInfo subscriptionInfo) {
    	info_callbacks.add(subscriptionInfo);
    }
    
    public void removeSubscriptionInfo(ISubscriptionInfo subscriptionInfo) {
    	info_callbacks.remove(subscriptionInfo);
    }
    
    public int addObject(TypeDescriptor d, T o) throws AlreadySet {
        Entry<T> e = subs.get(d);
        // Passes for an unknown descriptor or an object not yet subscribed; an object already
        // present falls to the else branch.
        if (e==null || !e.objects.contains(o)) {
            if (e == null) {
                // The handle is narrowed to short before it is stored as an int, so only its low
                // 16 bits are kept, sign-extended; for example, 40000 would be stored as -25536.
                e = new Entry<T>((short)handleSet.newHandle());
                subs.put(d,e);
            }
            e.objects.add(o);
            
            for (ISubscriptionInfo subscriptionInfo : info_callbacks) {
            	subscriptionInfo.addedSubscription(d, o.hashCode());
            }
            
            // just added the first object for this descriptor
            if(e.objects.size() == 1)
            {
            	for (ISubscriptionInfo subscriptionInfo : info_callbacks) {
                	subscriptionInfo.someSubscriptions(d);
                }
            }            
        }
        else {            
        	// A duplicate object fires no callbacks and leaves the entry unchanged.
        	throw new AlreadySet(d);
        }
        
    	// Every object on the same descriptor gets the same handle back.
    	return e.handle;
    }
    
    public void removeObject(TypeDescriptor d, T o) throws NotSet {
        Entry<T> e = subs.get(d);
        // Throws for an unknown descriptor and also for a known descriptor that lacks this object.
        if (e==null || !e.objects.contains(o)) {
            throw new NotSet(d);
        }
        e.objects.remove(o);
        
        for (ISubscriptionInfo subscriptionInfo : info_callbacks) {
        	subscriptionInfo.removedSubscription(d, o.hashCode());
        }
        
        // Freeing the handle and removing the entry keeps the rule that no stored entry is empty,
        // which the first-object test in addObject depends on.
        if (e.objects.isEmpty()) {
            handleSet.freeHandle(e.handle);
            subs.remove(d);
            
            for (ISubscriptionInfo subscriptionInfo : info_callbacks) {
            	subscriptionInfo.noSubscriptions(d);
            }
        }
    }
    
    /**
     * Returns the live entry, so changes made to its set bypass the callbacks and the handle
     * bookkeeping; the result is null for an unknown descriptor.
     */
    public Entry<T> getObjects(TypeDescriptor d) { 
        return subs.get(d); 
    }
    
    public void removeAll(T o) {
        // An explicit iterator is used so that p.remove() can delete emptied entries during the
        // loop without a ConcurrentModificationException.
        Iterator<Map.Entry< TypeDescriptor, Entry<T> > > p = subs.entrySet().iterator();
        while (p.hasNext()) {
            Map.Entry<TypeDescriptor, Entry<T> > item = p.next();
            TypeDescriptor d = item.getKey();
            Entry<T> e = item.getValue();
            // Descriptors that do not hold the object are skipped silently, with no exception and
            // no callback.
            if (e.objects.remove(o)) {
            	for (ISubscriptionInfo subscriptionInfo : info_callbacks) {
                	subscriptionInfo.removedSubscription(d, o.hashCode());
                }                
                if (e.objects.isEmpty()) {
                    handleSet.freeHandle(e.handle);
                    p.remove();
                    
                    for (ISubscriptionInfo subscriptionInfo : info_callbacks) {
                    	subscriptionInfo.noSubscriptions(d);
                    }
                }
            }
        }
    }
    
    @Override
    public String toString() {
        if (subs.isEmpty())
            return "No subscriptions";
        else {
            String st = "";
            boolean first = true;
            for (Map.Entry<TypeDescriptor, Entry<T> > p : subs.entrySet()) {
                if (!first)
                    st += '\n';
                first = false;
                Entry<T> e = p.getValue();
                // Each descriptor gives two lines, its name with the handle in brackets and then
                // its indented objects joined by commas, such as "D (3)" followed by "  a,b".
                st += p.getKey() + " (" + e.handle + ")\n  " + StringUtils.merge(e.objects, ",");
            }
            return st;
        }
    }
}
