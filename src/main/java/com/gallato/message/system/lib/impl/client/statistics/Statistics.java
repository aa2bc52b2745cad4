/*
 * Keeps per-device counters and queue sizes for one named connection and, when enabled, reports
 * them every five seconds on its own thread. A logon report adds a device entry, and position
 * reports add to that entry's item count. Disconnect and logoff reports drop the entry. Callers
 * set or shift the queue counters through the size and delta methods. On each tick the figures are
 * logged first, with per-device lines only at trace level, and then the totals are handed to the
 * metrics callback.
 */
package com.gallato.message.system.lib.impl.client.statistics;

import com.gallato.data.lib.api.device.AbstractPositionMessage;
import com.gallato.data.lib.api.device.DeviceDisconnectMessage;
import com.gallato.data.lib.api.device.DeviceLogOffMessage;
import com.gallato.data.lib.api.device.DeviceLogonMessage;
import com.gallato.message.system.lib.api.client.IMetricsCallback;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own thread factory so the scheduler thread carries the instance name.
 */
public class Statistics implements ThreadFactory {
	private static final Logger logger = Logger.getLogger(Statistics.class);

	/**
	 * Shared by every instance; the static block sets it to UTC so logon times print in UTC
	 * whatever the host zone is.
	 */
	private final static SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final static DecimalFormat float_format = new DecimalFormat("0.0");
	private final static String TAB = "\t";
	private final static long STATS_INTERVAL = 5_000L; // ms
	
	static { date_format.setTimeZone(TimeZone.getTimeZone("UTC")); }
	
	/**
	 * Per-device record created at logon; logonTime is fixed when the object is built and
	 * positionCount only grows.
	 */
	private static class DeviceInfo {
		private final long logonTime = TimeUtils.getUTCTime();
		private long disconnectTime = 0;
		private int positionCount = 0;
		
		public DeviceInfo() { }
		public void disconnected() { disconnectTime = TimeUtils.getUTCTime(); }
		/**
		 * Adds the number of items in one position message, so a message with several items counts
		 * each of them.
		 */
		public void new_position(int positionsCount) { positionCount += positionsCount; }
	}
	
	private final String name;
	/**
	 * Keyed by the device ID from the logon message; every write and the trace walk lock on the
	 * map itself.
	 */
	private final Map<Long, DeviceInfo> deviceMap = new HashMap<Long, DeviceInfo>();
	private final IMetricsCallback callback;
	private int notSendAckQueueSize = 0;
	private int waitingAckQueueSize = 0;
	private int outdatedAckQueueSize = 0;
	private int recordQueueSize = 0;
	private ScheduledExecutorService scheduler = null;
	
	@Override
	public Thread newThread(Runnable runnable) { return new Thread(runnable, "Statistics for " + name); }
	
	/**
	 * When statistics is false no scheduler is created, so nothing is logged or sent periodically
	 * and stop does nothing.
	 */
	public Statistics(String name, IMetricsCallback callback, boolean statistics) {
		this.name = name;
		this.callback = callback;
		
		if (statistics) {
			scheduler = Executors.newSingleThreadScheduledExecutor(this);
			// The initial delay is zero, so the first report is logged and sent as soon as the
			// instance is built.
			scheduler.scheduleAtFixedRate(() -> {
				showStatistics();
				sendMetrics(); 
			}, 0L, STATS_INTERVAL, TimeUnit.MILLISECONDS);
		}
	}
	
	/** Stops the statistics timer, if any. */
	public void stop() {
		if (scheduler != null) scheduler.shutdown();
	}
	
	/**
	 * A repeated logon for the same ID replaces the entry, restarting its logon time and position
	 * count.
	 */
	public void report(DeviceLogonMessage data) {
		synchronized (deviceMap) { deviceMap.put(data.getID(), new DeviceInfo()); }
	}
	
	/**
	 * Positions for a device with no logon entry are ignored.
	 */
	public void report(AbstractPositionMessage data) {
		final DeviceInfo info = deviceMap.get(data.getDeviceId());
		if (info != null) info.new_position(data.getItemsCount());
	}
	
	/**
	 * Only a device that already has an entry is removed; an unknown ID does nothing.
	 */
	public void report(DeviceDisconnectMessage data) {
		final DeviceInfo info = deviceMap.get(data.getID());
		if (info != null) {
			info.disconnected();
			synchronized (deviceMap) { deviceMap.remove(data.getID()); }
		}
			
	}

	/**
	 * Removes without looking the entry up first; an unknown ID leaves the map unchanged.
	 */
	public void report(DeviceLogOffMessage data) {
		synchronized (deviceMap) { deviceMap.remove(data.getID()); }
	}
	
	private void sendMetrics() {
		// The callback gets the not-sent plus waiting total first, then each ack counter and the
		// device count; the record queue size is not passed.
		callback.sendMetrics(getTotalQueueSize(), notSendAckQueueSize, outdatedAckQueueSize, waitingAckQueueSize, deviceMap.size());
		logger.debug("Sending queue metrics");
	}

	/**
	 * The delta methods shift a counter by a signed amount, while the one-argument setters
	 * overwrite it outright.
	 */
	public void notSendQueueSizeDelta(int delta) {
		notSendAckQueueSize += delta;
	}

	public void notSendQueueSize(int size) {
		notSendAckQueueSize = size;
	}

	public int notSendQueueSize() {
		return notSendAckQueueSize;
	}

	public void waitingAckQueueSizeDelta(int delta) {
		waitingAckQueueSize += delta;
	}

	public void waitingAckQueueSize(int size) {
		waitingAckQueueSize = size;
	}

	public int waitingAckQueueSize() {
		return waitingAckQueueSize;
	}

	public void outdatedQueueSizeDelta(int delta) {
		outdatedAckQueueSize += delta;
	}

	public int outdatedQueueSize() {
		return outdatedAckQueueSize;
	}

	public int recordQueueSize() {
		return recordQueueSize;
	}

	public void outdatedRecordQueueSizeDelta(int delta) {
		recordQueueSize += delta;
	}

	public void setRecordQueueSize(int size) {
		recordQueueSize = size;
	}

	private void showStatistics() {
		final long now = TimeUtils.getUTCTime();
		// Per-device lines are built only when trace is on, each a tab-led row of ID, UTC logon
		// time, item count and interval.
		if (logger.isTraceEnabled()) {
			synchronized (deviceMap) {
				for (final Map.Entry<Long, DeviceInfo> entry : deviceMap.entrySet()) {
					String st = "";
					final long logon = entry.getValue().logonTime;
					final int pos = entry.getValue().positionCount;

					// t_id
					String tmp = Long.toString(entry.getKey());
					st = st.concat(TAB); st = st.concat(tmp);

					// logon_time
					tmp = date_format.format(new Date(logon));
					st = st.concat(TAB); st = st.concat(tmp);

					// position count
					tmp = Integer.toString(pos);
					st = st.concat(TAB); st = st.concat(tmp);

					// freq
					tmp = (pos == 0) ? String.valueOf('-') : float_format.format(0.001 * (now - logon) / pos);
					st = st.concat(TAB); st = st.concat(tmp);

					logger.trace(st);
				}
			}
		}
		// The summary line is logged at warn level on every tick, whatever the trace setting.
		logger.warn("Stats for " + name + " (DEVICES: " + deviceMap.size() + ", ACK. NOT SENT: " + notSendAckQueueSize + ", ACK. WAITING: " + waitingAckQueueSize + ", ACK. OUTDATED: " + outdatedAckQueueSize + ", RECORD. NOT SENT: " + recordQueueSize + ")");
	}

	/**
	 * Counts only ack entries not yet sent or still awaiting an ack; outdated acks and records are
	 * left out.
	 */
	public int getTotalQueueSize() {
		return waitingAckQueueSize + notSendAckQueueSize;
	}
}
