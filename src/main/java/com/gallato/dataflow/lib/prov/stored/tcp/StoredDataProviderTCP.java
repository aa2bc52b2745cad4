/*
 * Sends stored-data requests over a message-system client socket and hands each reply to the
 * callback registered for it. Every get method takes a reference number from its own counter and
 * stores the caller's callback under that number in a per-kind map, then sends the request.
 * received dispatches each reply by its type bits to a handler, which removes the callback by the
 * reply's refNum and invokes it. Latest-data and sequence-interval requests made while granted is
 * false are held in pending lists, which sendPending later sends. Event, race, control-id and
 * sequence-data requests are sent at once.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.data.lib.api.IRecord;
import com.gallato.data.lib.api.IRecordHeader;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.data.lib.api.protocol.Ack;
import com.gallato.data.lib.api.protocol.RequestPermissionReply;
import com.gallato.data.lib.api.provider.ILatestDataCallback;
import com.gallato.data.lib.api.provider.ISequenceDataCallback;
import com.gallato.data.lib.api.provider.ISequenceIntervalCallback;
import com.gallato.dataflow.lib.api.IConnectionPermissionValidator;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.prov.live.tcp.AbstractDataProviderTCP;
import com.gallato.dataflow.lib.prov.live.tcp.CreateObjectId;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetBase;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetControlsByCourseArea;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetEvent;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetRace;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceNumber;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutControlsByCourseArea;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutEvent;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutRace;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceNumber;
import com.gallato.message.system.lib.api.MessageSystemLocator;
import com.gallato.message.system.lib.api.client.IClientRecordCallback;
import com.gallato.message.system.lib.api.client.IClientStateCallback;
import com.gallato.message.system.lib.api.common.Utils;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.autolog.Logger;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Passes itself to its own client socket as both the state callback and the record callback, so
 * replies and connection events arrive on this instance.
 */
public class StoredDataProviderTCP extends AbstractDataProviderTCP implements IClientStateCallback, IClientRecordCallback,
		IStoredDataProvider {
	
	private final static Logger LOGGER = Logger.getLogger(StoredDataProviderTCP.class);
	
	/**
	 * Last reference number handed out for sequence-interval requests; it is 0 until the first
	 * request and is read and written only under the sequenceIntervalCallbacks lock.
	 */
	private int sequenceIntervalNumber;
	private final Map<Integer, ISequenceIntervalCallback> sequenceIntervalCallbacks;
	
	/**
	 * The counters below follow the same pattern, each guarded by the lock of the map it indexes.
	 */
	private int sequenceDataNumber;
	private final Map<Integer, ISequenceDataCallback> sequenceDataCallbacks;
	
	private int latestDataNumber;
	private final Map<Integer, ILatestDataCallback> latestDataCallbacks;
	
	
	private int raceDataNumber;
	private final Map<Integer, IRaceCallback> raceCallbacks;
	
	private int eventDataNumber;
	private final Map<Integer, IEventCallback> eventCallbacks;
	
	private int controlsByCourseAreaNumber;
	private final Map<Integer, IControlIdsCallback> controlIdsCallbacks;
	
	/**
	 * Requests made before permission was granted, kept in arrival order; appended and copied only
	 * under grantedLock.
	 */
	private final List<GetLatestData> pendingLatestData = new LinkedList<GetLatestData>();
	private final List<GetSequenceNumber> pendingSequenceNumber = new LinkedList<GetSequenceNumber>();
	
	/**
	 * Guards the read of granted together with both pending lists, so a request's grant check and
	 * its enqueue happen as one step relative to sendPending's copy.
	 */
	private final Object grantedLock = new Object();
	
	/**
	 * Id from CreateObjectId, used only in the printInfo output.
	 */
	private final int storedDataProviderId;

	public StoredDataProviderTCP(String serviceName, SocketAddress address, String group, String userId, String apiKey, UUID eventId,
			UUID raceId, IConnectionPermissionValidator connectionPermissionValidator) {
		
		super(group, userId, apiKey, eventId, raceId, false, connectionPermissionValidator);
		
		this.sequenceIntervalCallbacks = new HashMap<Integer, ISequenceIntervalCallback>();
		
		this.sequenceDataCallbacks = new HashMap<Integer, ISequenceDataCallback>();
		this.latestDataCallbacks = new HashMap<Integer, ILatestDataCallback>();
		
		this.raceCallbacks = new HashMap<Integer, IRaceCallback>();
		this.eventCallbacks = new HashMap<Integer, IEventCallback>();
		this.controlIdsCallbacks = new HashMap<Integer, IControlIdsCallback>();
		
		storedDataProviderId = CreateObjectId.generateObjectId();
		
		// The address must be an InetSocketAddress, or the casts throw ClassCastException; the
		// queue-size listener passed here does nothing.
		clientSocket = MessageSystemLocator.getClientSocketFactory().createClientSocket(serviceName, false, false, ((InetSocketAddress)address).getHostName(), ((InetSocketAddress)address).getPort(), this, this, 
				(TotalQueueSize, NotSentQueueSize, OutdatedQueueSize, AckQueueSize, DevicesQueueSize) -> {
				}, new StoredRecordFactory());
	}
	
	
	public String printInfo() {
		// Multi-line summary of the service name, this object's id and the socket's host and port;
		// the last line has no trailing newline.
		return "********************************************************\n" +
		"SERVICE NAME: " + clientSocket.getServiceName() + "\n" +
		"OBJECT TYPE: StoredDataProviderTCP\n" +
		"OBJECT ID: " + storedDataProviderId + "\n" +
		"CONNECTED TO: " + clientSocket.getHost() + ":" + clientSocket.getPort();

	}


	@Override
	public String getIdentifier() {
		return null;
	}

	@Override
	public void addSetting(String name, Object value) {
	}

	@Override
	public String getRequestStatus(boolean reset) {
		return null;
	}

	@Override
	public void getSequenceInterval(TypeDescriptor typeDescriptor, long fromTime, long toTime,
			ISequenceIntervalCallback callback) {

		// A zero bound on either side answers on the caller's thread with the empty result: no
		// refNum is taken and nothing is sent. For example, fromTime 0 and toTime 5000 yields
		// SequenceNumberResult.empty at once.
		if (fromTime == 0 || toTime == 0) {
			callback.setSequenceInterval(SequenceNumberResult.empty);
			return;
		}
		
		GetSequenceNumber sequence = new GetSequenceNumber(typeDescriptor, fromTime, toTime, callback);
		
		// Reference numbers are taken per request kind, each from its own counter under its own
		// map's lock. So the same number can be in use in two maps at once. The reply type picks
		// the map and the refNum picks the entry, which is removed when its reply arrives. A
		// counter runs from 1 to 0xfffff, the 20 bits the record id has for it, then starts again.
		synchronized (sequenceIntervalCallbacks) {
			sequenceIntervalNumber = GetBase.nextRefNum(sequenceIntervalNumber);
			sequence.setRefNum(sequenceIntervalNumber);
			sequenceIntervalCallbacks.put(sequenceIntervalNumber, callback);

		}
		
		// If granted is already set, the request is sent now, outside the lock so socket I/O does
		// not hold it; otherwise it waits in pendingSequenceNumber. The callback is registered in
		// either case, so a later reply still finds it.
		boolean used;
		synchronized (grantedLock) {
			used = granted;
			if (!used) {
				pendingSequenceNumber.add(sequence);
			}
		}
		if (used) {
			clientSocket.sendMessage(sequence);	
		}
	}

	@Override
	public void getSequenceData(TypeDescriptor typeDescriptor, IntIntervals intIntervals, Integer page, int linePerPage,
			ISequenceDataCallback callback) {
		// The request record gets a null callback; the caller's callback is reached only through
		// sequenceDataCallbacks by refNum.
		GetSequenceData sequence = new GetSequenceData(typeDescriptor, intIntervals, page, linePerPage, null);
		
		synchronized (sequenceDataCallbacks) {
			sequenceDataNumber = GetBase.nextRefNum(sequenceDataNumber);
			sequence.setRefNum(sequenceDataNumber);
			sequenceDataCallbacks.put(sequenceDataNumber, callback);
		}
		// Unlike getSequenceInterval and getLatestData, this is sent without checking granted.
		clientSocket.sendMessage(sequence);
		
		
	}

	@Override
	public void getSequenceData(TypeDescriptor typeDescriptor, IntIntervals intIntervals, Integer page, int linePerPage,
			List<UUID> trackedObjectID, ISequenceDataCallback callback) {
		// The tracked object list is not used; every call logs this line and then runs the
		// unfiltered request.
		LOGGER.info("getSequenceData filtering by tracked objects is not implemented yet");
		getSequenceData(typeDescriptor, intIntervals, page, linePerPage, callback);
	}

	@Override
	public void getLatestData(TypeDescriptor typeDescriptor, List<UUID> trackedObjectIds, ILatestDataCallback callback) {
		GetLatestData latestData = new GetLatestData(typeDescriptor, callback);
		
		synchronized (latestDataCallbacks) {
			latestDataNumber = GetBase.nextRefNum(latestDataNumber);
			latestData.setRefNum(latestDataNumber);
			latestDataCallbacks.put(latestDataNumber, callback);
		}
		
		// Same grant check as getSequenceInterval, queueing into pendingLatestData instead.
		boolean used;
		synchronized (grantedLock) {
			used = granted;
			if (!used) {
				pendingLatestData.add(latestData);
			}
		}
		if (used) {
			clientSocket.sendMessage(latestData);	
		}
		
	}

	@Override
	protected void sendPending() {
		//send pending latest data
		List<GetLatestData> usedPendingLatestData;
		// Each list is copied under grantedLock and sent from the copy, so sending does not hold
		// the lock and requests appended meanwhile do not disturb the loop. Latest-data requests
		// go out before sequence-interval ones.
		synchronized (grantedLock) {
			usedPendingLatestData = new ArrayList<GetLatestData>(pendingLatestData);
		}
		
		for (GetLatestData record:usedPendingLatestData) {
			clientSocket.sendMessage(record);
		}

		//send pending sequence Number
		
		List<GetSequenceNumber> usedPendingSequenceNumbers;
		synchronized (grantedLock) {
			usedPendingSequenceNumbers = new ArrayList<GetSequenceNumber>(pendingSequenceNumber);
		}
		
		for (GetSequenceNumber record:usedPendingSequenceNumbers) {
			clientSocket.sendMessage(record);
		}		
	}

	@Override
	public void receivedAck(Ack ack) {
	}

	@Override
	public void received(IRecord record) {
		IRecordHeader header = record.getHeader();
		
		// An exact id match selects the permission reply, handled by requestPermissionReply before
		// the masked dispatch below.
		if (header.getId() == 218103808) {
			requestPermissionReply((RequestPermissionReply)(record));
		} else {
			// the lower 20 bits of the id are masked out before dispatching on the record type
			switch(header.getId() & ~0xfffff) {
				// Each case casts the record to the Put class for that reply type; the handler
				// then looks up the callback by refNum.
				case 542113792 : {
					getSequenceDataCallback((PutSequenceData)(record));
					break;
				}
				case 543162368 : {
					getLatestDataCallback((PutLatestData)(record));
					break;
				}
				case 546308096 : {
					getSequenceIntervalCallback((PutSequenceNumber)(record));
					break;
				}
				case 549453824 : {
					getEventCallback((PutEvent)(record));
					break;
				}
				case 550502400 : {
					getRaceCallback((PutRace)(record));
					break;
				}
				case 552599552 : {
					getControlsByCourseAreaCallback((PutControlsByCourseArea)record);
					break;
				}
				// Unknown type bits are only logged; the record is dropped and no callback map is
				// touched.
				default: {
					LOGGER.error(Utils.getUnknownRecordMessage(record.getHeader()));
				}
			} 
		}
		

		
	}

	/**
	 * The lookup is done under the map lock and the callback is run outside it. A slow callback
	 * does not block new requests of this kind. A reply whose refNum has no entry is dropped
	 * silently. The callback is removed from the map before it is called.
	 */
	private void getSequenceIntervalCallback(PutSequenceNumber record) {
		ISequenceIntervalCallback callback;
		synchronized (sequenceIntervalCallbacks) {
			callback = sequenceIntervalCallbacks.remove(record.getRefNum());
		}
		if (callback != null) {
			callback.setSequenceInterval(record.getData());
		}
	}
	
	/**
	 * Same remove-then-call pattern as getSequenceIntervalCallback: a second reply with the same
	 * refNum finds no entry and is ignored.
	 */
	private void getSequenceDataCallback(PutSequenceData record) {
		ISequenceDataCallback callback;
		synchronized (sequenceDataCallbacks) {
			callback = sequenceDataCallbacks.remove(record.getRefNum());
		}
		
		if (callback != null) {
			callback.setSequenceData(record.getData());
		}
	}
	
	private void getLatestDataCallback(PutLatestData record) {
		ILatestDataCallback callback;
		synchronized (latestDataCallbacks) {
			callback = latestDataCallbacks.remove(record.getRefNum());
		}
		if (callback != null) {
			callback.setLatestData(record.getData());	
		}
	}
	
	private void getEventCallback(PutEvent record) {
		IEventCallback callback;
		synchronized (eventCallbacks) {
			callback = eventCallbacks.remove(record.getRefNum());
		}
		
		if (callback != null) {
			callback.setEvent(record.getEvent());
		}
	}
	
	private void getRaceCallback(PutRace record) {
		IRaceCallback callback;
		synchronized (raceCallbacks) {
			callback = raceCallbacks.remove(record.getRefNum());	
		}
		if (callback != null) {
			// The race callback receives both the event and the race carried by the one reply.
			callback.setRace(record.getEvent(), record.getRace());
		}
	}
	
	private void getControlsByCourseAreaCallback(PutControlsByCourseArea record) {
		IControlIdsCallback callback;
		synchronized (controlIdsCallbacks) {
			callback = controlIdsCallbacks.remove(record.getRefNum());
		}
		if (callback != null) {
			callback.setControlIds(record.getControlPointIds());
		}
	}

	@Override
	public void disconnected(Exception ex) {
	}

	@Override
	public void getEvent(UUID eventId, IEventCallback callback) {
		GetEvent getEvent;
		
		// The refNum is a constructor argument here, so the request is built inside the lock right
		// after the number is taken.
		synchronized (eventCallbacks) {
			eventDataNumber = GetBase.nextRefNum(eventDataNumber);
			getEvent = new GetEvent(eventDataNumber, eventId);
			eventCallbacks.put(eventDataNumber, callback);		
		}
		// Sent at once, without the grant check used for latest data and sequence intervals.
		clientSocket.sendMessage(getEvent);
	}
	
	@Override
	public void cleanEvent(UUID eventId) {
	}
	
	@Override
	public void getRace(UUID eventId, UUID raceId, IRaceCallback callback) {
		GetRace getRace;
		
		synchronized (raceCallbacks) {
			raceDataNumber = GetBase.nextRefNum(raceDataNumber);
			getRace = new GetRace(raceDataNumber, eventId, raceId);	
			raceCallbacks.put(raceDataNumber, callback);	
		}
		clientSocket.sendMessage(getRace);
	}

	@Override
	public void cleanRace(UUID race) {
	}
	
	@Override
	public void getControlsByCourseArea(UUID eventId, int courseAreaId, IControlIdsCallback callback) {
		GetControlsByCourseArea getControlsByCourseArea;
		
		synchronized (controlIdsCallbacks) {
			controlsByCourseAreaNumber = GetBase.nextRefNum(controlsByCourseAreaNumber);
			getControlsByCourseArea = new GetControlsByCourseArea(controlsByCourseAreaNumber, eventId, courseAreaId);	
			controlIdsCallbacks.put(controlsByCourseAreaNumber, callback);
		}
		clientSocket.sendMessage(getControlsByCourseArea);
	}

	@Override
	public void getCompetitorIdsByClassId(UUID eventId, String [] classIds, ICompetitorIdsCallback callback) {
		LOGGER.error("Implement the getCompetitorIdsByClassId");
		
	}
	
	@Override
	public void close() {
		// Only stops the client socket; the callback maps and pending lists are left as they are.
		clientSocket.stop();
	}
}
