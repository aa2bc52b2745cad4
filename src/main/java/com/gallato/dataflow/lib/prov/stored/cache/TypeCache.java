/*
 * Base for the per-type caches. It holds a type's descriptor and forwards live data to at most one
 * downstream listener. When enabled, it also passes each live update to the subclass's storage. It
 * records when it was last used so its owner can drop it when idle. Subscribing registers this
 * object with the live provider, and unsubscribing removes it and marks activity.
 */
package com.gallato.dataflow.lib.prov.stored.cache;

import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.StringUtils;

public abstract class TypeCache implements ILiveDataListener {
	
	/**
	 * An unsubscribed cache with no marked activity for longer than this reports itself inactive.
	 */
	private static final long activityTimeout = new Duration(10, Duration.Unit.MINUTES).inMillis();
	
	private final TypeDescriptor typeDescriptor;
	private final ILiveDataProvider liveDataProvider;
	private final boolean liveToCache;
	
	private ILiveDataListener liveDataListener = null;
	private long latestDataActivity;
	
	protected boolean online = false;
	
	public TypeCache(TypeDescriptor typeDescriptor, ILiveDataProvider liveDataProvider, boolean liveToCache) {
		this.typeDescriptor = typeDescriptor;
		this.liveDataProvider = liveDataProvider;
		this.liveToCache = liveToCache;
		// A new cache counts as active for ten minutes, so a maintenance pass does not drop it
		// before its first use.
		markDataActivity();
	}
	
	public TypeDescriptor getDataDescriptor() {
		return typeDescriptor;
	}

	private static long now() {
		return System.currentTimeMillis();
	}
	
	protected final synchronized void markDataActivity() {
		latestDataActivity = now();
	}

	public abstract void liveDataToCache(byte[] data);
	
	@Override
	public void liveData(byte[] data) {
		synchronized(this) {
			if (liveDataListener!=null)
				liveDataListener.liveData(data);
		}
		if (liveToCache) liveDataToCache(data); //Cached outside the lock.
	}
	
	/**
	 * Allows one listener only: a second call returns false without touching the provider.
	 */
	public synchronized boolean liveSubscribe(ILiveDataListener listener) {
		if (liveDataListener!=null) return false;
		liveDataProvider.subscribe(typeDescriptor, this);
		liveDataListener = listener;
		return true;
	}
	
	public synchronized boolean liveUnsubscribe() {
		if (liveDataListener==null) return false;
		// Gives the cache another ten minutes after its listener leaves.
		markDataActivity();
		liveDataProvider.unsubscribe(typeDescriptor, this);
		liveDataListener = null;
		return true;
	}

	public synchronized void liveConnected() {
		online = true;
	}

	public synchronized void liveDisconnected() {
		online = false;
	}
	
	public synchronized boolean isActive() {
		// Example: unsubscribed at time t with no later activity, this stays true until t plus
		// 600000 ms.
		return liveDataListener!=null || now() < latestDataActivity + activityTimeout; //Keep it while subscribed or recently used.
	}
	
	public void cleanup() {
		//Subclasses may free their storage here.
	}
	
	protected static String toPlusMinus(boolean b) {
		return b ? "+" : "-";
	}
	
	@Override
	public synchronized String toString() {
		// The type name is padded to 26 characters so the status lines form aligned columns.
		return StringUtils.rightPad(DataTypes.dataTypeToString(typeDescriptor.getType()), 26) + " online" + toPlusMinus(online) + " live-listen" + toPlusMinus(liveDataListener!=null);
	}

}
