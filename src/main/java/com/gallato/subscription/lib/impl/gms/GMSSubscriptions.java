/*
 * Keeps GMS message subscribers at two levels, one for the whole event and one per race id, and
 * fans incoming stream data out to them. Each stream callback wraps the raw bytes in a message and
 * delivers it to every compatible event-level receiver, then to the compatible receivers listed
 * under the message's race id. The get methods register a receiver and return the group's
 * controller only for the first receiver in that group. The remove methods return it only when the
 * group becomes empty, so a non-null result marks a first subscription or a last removal.
 * Controllers are created lazily, one for the event and one per race, and they are kept after
 * their group empties.
 */
package com.gallato.subscription.lib.impl.gms;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataLatestMessage;
import com.gallato.dataflow.lib.api.data.DataOnlineBytes;
import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.impl.io.ILatestDataReceiver;
import com.gallato.subscription.lib.impl.io.IOnlineDataReceiver;
import com.gallato.subscription.lib.impl.io.LatestDataController;
import com.gallato.subscription.lib.impl.io.OnlineDataController;
import com.gallato.subscription.lib.impl.io.TypeController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache GMS subscriptions and delegate the stream callbacks.
 * 
 */
public class GMSSubscriptions implements IOnlineDataReceiver, ILatestDataReceiver {

	/*
	 * GMS related subscriptions
	 */
	private List<IOnlineDataGMSReceiver> eventOnlineDataReceivers;
	private List<ILatestDataGMSReceiver> eventLatestDataReceivers;
	/**
	 * Created on the first event-level registration from the event passed at that time, then
	 * reused.
	 */
	private OnlineDataController onlineDataController = null;
	private LatestDataController latestDataController = null;
	
	/**
	 * Keyed by race id. A race's list and its controller are created together on the first
	 * registration for that race, and neither is ever removed.
	 */
	private Map<UUID, List<IOnlineDataGMSReceiver>> raceOnlineDataReceivers;
	private Map<UUID, List<ILatestDataGMSReceiver>> raceLatestDataReceivers;
	private Map<UUID, OnlineDataController> raceOnlineDataControllers;
	private Map<UUID, LatestDataController> raceLatestDataControllers;
	
	public GMSSubscriptions()
	{
		this.eventOnlineDataReceivers=new ArrayList<IOnlineDataGMSReceiver>();
		this.eventLatestDataReceivers=new ArrayList<ILatestDataGMSReceiver>();
		this.raceOnlineDataReceivers=new HashMap<UUID,List<IOnlineDataGMSReceiver>>();
		this.raceLatestDataReceivers=new HashMap<UUID,List<ILatestDataGMSReceiver>>();
		this.raceLatestDataControllers=new HashMap<UUID,LatestDataController>();
		this.raceOnlineDataControllers=new HashMap<UUID,OnlineDataController>();
	}
	
	@Override
	public void latestData(DataLatestBytes latest, boolean update)
	{
		DataLatestMessage msg = new DataLatestMessage(latest);
		
		for (ILatestDataGMSReceiver receiver : this.eventLatestDataReceivers)
		{
			// isCompatible filters by message kind, so each receiver sees only the kinds it
			// accepts.
			if (receiver.isCompatible(msg.getKind())) receiver.latestMessage(msg, update);
		}
		
		// Event-level receivers get the message first. A message whose race id has no registered
		// list reaches only them.
		List<ILatestDataGMSReceiver> receivers= this.raceLatestDataReceivers.get(msg.getRaceId());
		if (receivers==null) return;
		 
		for (ILatestDataGMSReceiver receiver : receivers)
		{
			if (receiver.isCompatible(msg.getKind())) receiver.latestMessage(msg, update);
		}
	}
	

	@Override
	public void onlineData(DataOnlineBytes online)
	{
		DataOnlineMessage msg = new DataOnlineMessage(online);
		
		for (IOnlineDataGMSReceiver receiver : this.eventOnlineDataReceivers)
		{
			if (receiver.isCompatible(msg.getKind())) receiver.onlineMessage(msg);
		}
		
		List<IOnlineDataGMSReceiver> receivers= this.raceOnlineDataReceivers.get(msg.getRaceId());
		if (receivers==null) return;
		
		for (IOnlineDataGMSReceiver receiver : receivers)
		{
			if (receiver.isCompatible(msg.getKind())) receiver.onlineMessage(msg);
		}
	}
	
	
	/**
	 * Stream from Event to GMS 
	 * 
	 * @param event Event of interest
	 * @param receiver Data receiver of interest
	 */
	public TypeController getLatestTypeController(IEvent event, ILatestDataGMSReceiver receiver)
	{
		// The receiver is appended even if it is already present, so a duplicate registration is
		// delivered twice and needs two removals.
		this.eventLatestDataReceivers.add(receiver);
		// Once the controller exists, the event argument of later calls is ignored.
		if (this.latestDataController==null)
		{	
			TypeDescriptor type = new TypeDescriptor(event.getId(), DataTypes.LATESTMESSAGE);
			this.latestDataController = new LatestDataController(type,this);
		}
		
		// The first call returns the controller and a second call returns null. If removals empty
		// the list, the next registration returns the same existing controller again.
		if (this.eventLatestDataReceivers.size()==1)
			return this.latestDataController;
		else
			return null;
	}
		
	
	/**
	 * Stream from Event to GMS 
	 * 
	 * @param event Event of interest
	 * @param race Race of interest
	 * @param receiver Data receiver of interest
	 */
	public TypeController getLatestTypeController(IEvent event, IRace race, ILatestDataGMSReceiver receiver)
	{
		List<ILatestDataGMSReceiver> receivers = null;
		// The first registration for a race creates both the receiver list and the controller.
		// Later calls for that race reuse them and ignore the event argument.
		if (this.raceLatestDataReceivers.containsKey(race.getId()))
		{
			receivers=this.raceLatestDataReceivers.get(race.getId());
		} else {
			receivers = new ArrayList<ILatestDataGMSReceiver>();
			this.raceLatestDataReceivers.put(race.getId(), receivers);
			TypeDescriptor type = new TypeDescriptor(event.getId(), race.getId(), DataTypes.LATESTMESSAGE);
			LatestDataController controller = new LatestDataController(type,this);
			this.raceLatestDataControllers.put(race.getId(), controller);
		}
		receivers.add(receiver);
		
		// A non-null result means this receiver is the first in the race's list.
		if (receivers.size()==1)
			return this.raceLatestDataControllers.get(race.getId());
		else
			return null;
	}
	

	
	public TypeController getOnlineTypeController(IEvent event, IOnlineDataGMSReceiver receiver)
	{
		// Same rules as the event-level latest-data registration: the receiver is always appended,
		// the controller is created once, and it is returned only for the first receiver.
		this.eventOnlineDataReceivers.add(receiver);
		
		if (this.onlineDataController==null)
		{
			TypeDescriptor type = new TypeDescriptor(event.getId(), DataTypes.ONLINEMESSAGE);
			this.onlineDataController = new OnlineDataController(type,this);
		}
		
		if (this.eventOnlineDataReceivers.size()==1)
			return this.onlineDataController;
		else
			return null;
	}
		
	
	/**
	 * Stream from Event to GMS 
	 * 
	 * @param event Event of interest
	 * @param race Race of interest
	 * @param receiver Data receiver of interest
	 */
	public TypeController getOnlineTypeController(IEvent event, IRace race, IOnlineDataGMSReceiver receiver)
	{
		List<IOnlineDataGMSReceiver> receivers = null;
		if (this.raceOnlineDataReceivers.containsKey(race.getId()))
		{
			receivers=this.raceOnlineDataReceivers.get(race.getId());
		} else {
			receivers = new ArrayList<IOnlineDataGMSReceiver>();
			this.raceOnlineDataReceivers.put(race.getId(), receivers);
			TypeDescriptor type = new TypeDescriptor(event.getId(), race.getId(), DataTypes.ONLINEMESSAGE);
			OnlineDataController controller = new OnlineDataController(type,this);
			this.raceOnlineDataControllers.put(race.getId(), controller);
		}
		receivers.add(receiver);
		
		if (receivers.size()==1)
			return this.raceOnlineDataControllers.get(race.getId());
		else
			return null;
	}
	
	

	/**
	 * Scans from the end and removes only the last receiver whose getListener equals the given
	 * listener. Each element is cast to IGMSReceiver to reach getListener.
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	private TypeController removeListener(Object listener, List receivers, TypeController controller)
	{
		IGMSReceiver receiver;
		for (int i=receivers.size()-1; i>=0; i--)
		{
			receiver=(IGMSReceiver)receivers.get(i);
			if (receiver.getListener().equals(listener))
			{
				receivers.remove(i);
				break;
			}
				
		}
		// An unknown listener removes nothing, but the controller is still returned if the list
		// was already empty. It is null if no registration ever created it.
		if (receivers.size()==0)
			return controller;
		else
			return null;
	}
	
	
	public TypeController removeLatestListener(Object listener)
	{
		return removeListener(listener, this.eventLatestDataReceivers, this.latestDataController);
	}
	

	public TypeController removeOnlineListener(Object listener)
	{
		return removeListener(listener, this.eventOnlineDataReceivers, this.onlineDataController);
	}
	
	
	/**
	 * A race that was never registered returns null and changes nothing. The race's emptied list
	 * and its controller stay in the maps, so a later registration reuses them.
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public TypeController removeListener(IRace race, Object listener, Map receivers, Map controllers)
	{

		if (!receivers.containsKey(race.getId())) return null;
		
		List raceReceivers=(List)receivers.get(race.getId());
		
		IGMSReceiver receiver;
		for (int i=raceReceivers.size()-1; i>=0; i--)
		{
			receiver=(IGMSReceiver)raceReceivers.get(i);
			if (receiver.getListener().equals(listener))
			{
				raceReceivers.remove(i);
				break;
			}
		}
		// The controller is returned only when this removal, or an earlier one, left the race's
		// list empty.
		if (raceReceivers.size()==0)
			return (TypeController)controllers.get(race.getId());
		else
			return null;
	}
	

	/**
	 * Removes the listener from the race's latest-data group. A non-null result means that group
	 * is now empty.
	 */
	public TypeController removeLatestListener(IRace race, Object listener)
	{
		return removeListener(race, listener, this.raceLatestDataReceivers, this.raceLatestDataControllers);
	}
	
	
	/**
	 * Removes the listener from the race's online-data group. A non-null result means that group
	 * is now empty.
	 */
	public TypeController removeOnlineListener(IRace race, Object listener)
	{
		return removeListener(race, listener, this.raceOnlineDataReceivers, this.raceOnlineDataControllers);
	}
	
}
