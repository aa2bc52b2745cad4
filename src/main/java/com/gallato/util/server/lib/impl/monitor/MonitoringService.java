/*
 * Periodically logs JVM heap usage and raises an alarm when used heap passes 90% of the maximum
 * heap. start sets up the number format and the alarm, then schedules showMemoryUsage on a
 * single-thread scheduler, so start must run before any report uses those fields.
 */
package com.gallato.util.server.lib.impl.monitor;

import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.server.lib.UtilServerLocator;
import com.gallato.util.server.lib.incidents.alarm.IAlarm;
import com.gallato.util.server.lib.monitor.IMonitoringService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MonitoringService implements IMonitoringService {
	
	private static final Logger LOGGER = Logger.getLogger(MonitoringService.class);
	//Notify when memory usage is bigger than 90%.
	private static final double MEMORY_PERCENTAGE_TO_NOTIFY = 0.9;

	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private DecimalFormat decimalFormat;
	private IAlarm heapAlarm;

	@Override
	public void start(int seconds) {
		decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
		// Grouping with '.' prints 1234567 bytes as 1.234.567.
		symbols.setGroupingSeparator('.');
		decimalFormat.setDecimalFormatSymbols(symbols);
		
		long heapMaxSize = Runtime.getRuntime().maxMemory();
		// The alarm threshold is 90% of max heap cut to a long, e.g. 900000000 for a
		// 1000000000-byte maximum.
		heapAlarm = UtilServerLocator.getAlarmService().createAlarmMaxNumber("daemon_memory_heap",
				null, 60, (long) (heapMaxSize * MEMORY_PERCENTAGE_TO_NOTIFY));
		
		LOGGER.info("Initializing the monitoring service");
		// The first report runs at once; seconds must be positive or scheduleAtFixedRate throws
		// IllegalArgumentException.
		scheduler.scheduleAtFixedRate(() -> showMemoryUsage(), 0, seconds, TimeUnit.SECONDS);
	}

	private void showMemoryUsage() {
		long heapSize = Runtime.getRuntime().totalMemory(); 
		long heapMaxSize = Runtime.getRuntime().maxMemory();
		long heapFreeSize = Runtime.getRuntime().freeMemory();
		// Used heap is committed heap minus its free part.
		long used = heapSize - heapFreeSize;
		
		if(used > (MEMORY_PERCENTAGE_TO_NOTIFY * heapMaxSize)) {
			heapAlarm.newValue(used);
		}
		
		LOGGER.info("HEAP: " + decimalFormat.format(heapSize) + ", USED: " + decimalFormat.format(used)
				+ ", FREE: " + decimalFormat.format(heapFreeSize) + ", MAX: " + decimalFormat.format(heapMaxSize));

	}
}
