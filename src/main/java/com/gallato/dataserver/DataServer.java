/*
 * Starts the data server process. It parses parameters, creates the upstream live and optional
 * stored providers through the shared factory, and wraps them in a cache. It then serves that
 * cache on a live port and a stored port, using either the simple or the asio socket stack. feed
 * ties the live server to the cache, so a descriptor is subscribed upstream only while clients
 * want it, and mirrors the cache's connection state to the server. Client counts are published as
 * metrics every second, and the shared IOService is run last.
 */
package com.gallato.dataserver;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.dataflow.lib.api.DataProviderFactory;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.live.IConnectionListener;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.server.ILiveDataServer;
import com.gallato.dataflow.lib.api.live.server.ISubscriptionInfo;
import com.gallato.dataflow.lib.api.statistics.ClientType;
import com.gallato.dataflow.lib.api.statistics.IStatisticsService;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.prov.stored.cache.CacheAllFeatures;
import com.gallato.dataflow.lib.prov.live.tcp.server.asio.LiveDataServerTCPASIO;
import com.gallato.dataflow.lib.prov.live.tcp.simple.LiveDataServerTCP;
import com.gallato.dataflow.lib.prov.stored.cache.DataCacheProvider;
import com.gallato.dataflow.lib.prov.stored.tcp.asio.StoredDataTcpBridgeASIO;
import com.gallato.dataflow.lib.prov.stored.tcp.simple.StoredDataServerTCP;
import com.gallato.dataflow.lib.spi.authentication.AllowAllPermissionsProvider;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.programparameters.GallaToDefaults;
import com.gallato.util.lib.api.programparameters.Parameter;
import com.gallato.util.server.lib.UtilServerLocator;
import com.gallato.util.server.lib.impl.metrics.PrometheusMetricsService;
import com.gallato.util.server.lib.impl.monitor.MonitoringService;
import com.gallato.util.server.lib.incidents.alarm.IAlarmService;
import com.gallato.util.server.lib.metrics.entities.DataserverMetric;
import com.gallato.util.server.lib.metrics.entities.InstanceType;
import com.gallato.util.server.lib.metrics.entities.MetricType;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The data server: takes live data from the upstream live source, keeps it in the cache and serves
 * it live and as stored data.
 */
public class DataServer {

	private static final Logger logger = Logger.getLogger(DataServer.class);
	private static final String SERVICE_NAME = "DataServer";

	public static void main(String[] args) throws Exception {
		// The default live source is the broker's live data server port on the local host.
		Parameter live = new Parameter("live", "tcp://localhost:" + GallaToDefaults.Broker_LiveDataServer_port, "URI of the upstream live data source");
		// With no default, an unset stored parameter stays null, and the cache then gets no
		// upstream stored provider.
		Parameter stored = new Parameter("stored", null, "URI of an upstream stored data provider (optional)");
		Parameter socketType = new Parameter("socket", "asio", "socket type: simple, or anything else for the asio stack");
		Parameter livePort = new Parameter("liveport", GallaToDefaults.DataServer_live_port, "port of the live data server");
		Parameter storedPort = new Parameter("storedport", GallaToDefaults.DataServer_stored_port, "port of the stored data server");
		Parameter cache = new Parameter("cache", "cache", "cache folder");
		Parameter cacheNodes = new Parameter("cachenodes", 10000, "cache nodes kept in memory");
		Parameter cacheNodeSize = new Parameter("cachenodesize", 65536, "maximum size of a cache node in bytes");
		Parameter metricsPort = new Parameter("metricsport", 9113, "port of the Prometheus metrics");
		Parameter monitor = new Parameter("monitor", 60, "seconds between heap checks");
		Parameter group = new Parameter("group", "dataserver", "sign-in group");
		Parameter login = new Parameter("login", SERVICE_NAME, "sign-in login");
		IAlarmService alarms = UtilServerLocator.getAlarmService();
		List<Parameter> parameters = new ArrayList<>(Arrays.asList(live, stored, socketType, livePort, storedPort, cache,
				cacheNodes, cacheNodeSize, metricsPort, monitor, group, login));
		// The alarm service's parameters are parsed in the same pass as the server's own.
		parameters.addAll(Arrays.asList(alarms.getParameters()));
		// If parsing reports false, main returns before any socket or provider is created.
		if (!GallaToDefaults.parseParameters(args, parameters)) {
			return;
		}
		alarms.setDefaultEmailIfNotSet();
		alarms.setDefaultSMSIfNotSet();
		alarms.setDefaultTelegramIfNotSet();

		// This one IOService is shared by the providers, the cache and the asio servers, and it is
		// run at the end of main.
		IOService service = new IOService();
		DataProviderFactory factory = DataflowLocator.getDataProviderFactory();
		String type = socketType.getValue();
		// A failed provider lookup throws ProviderCreationException out of main.
		IStoredDataProvider upstreamStored = stored.getValue() == null ? null
				: factory.createStoredDataProvider(type, SERVICE_NAME, new URI(stored.getValue()), service, group.getValue(), login.getValue());
		// The cache gets the live provider, the optional stored provider and CacheAllFeatures, so
		// both live values and stored answers are kept. It is the single data source of both
		// servers.
		DataCacheProvider dataCache = new DataCacheProvider(service,
				factory.createLiveDataProvider(type, SERVICE_NAME, new URI(live.getValue()), service, group.getValue(), login.getValue()),
				upstreamStored, new CacheAllFeatures(), new File(cache.getValue()), cacheNodes.getIntValue(), cacheNodeSize.getIntValue());

		ILiveDataServer liveServer;
		// Only the exact string "simple" picks the simple stack; any other value, including a
		// misspelling, picks asio.
		if (type.equals("simple")) {
			liveServer = new LiveDataServerTCP(SERVICE_NAME, livePort.getIntValue(), 1);
			// The stored server is not kept in a variable; it is built with the cache as its data
			// source.
			new StoredDataServerTCP(SERVICE_NAME, storedPort.getIntValue(), 4, dataCache);
		} else {
			liveServer = new LiveDataServerTCPASIO(service, new AllowAllPermissionsProvider(), livePort.getIntValue(), SERVICE_NAME,
					Integer.MAX_VALUE, GallaToDefaults.LiveDataServerTCP_clientWriteQueueLimit_DataServer);
			// The stored bridge starts accepting connections at once, with its own single-thread
			// executor.
			new StoredDataTcpBridgeASIO(service, storedPort.getIntValue(), Integer.MAX_VALUE, Integer.MAX_VALUE, dataCache,
					Executors.newSingleThreadExecutor()).start_accept();
		}
		// feed is wired before the IOService runs, so subscriptions made by the first clients
		// already reach the cache.
		feed(liveServer, dataCache);

		PrometheusMetricsService metrics = new PrometheusMetricsService();
		metrics.configure(metricsPort.getIntValue(), InstanceType.DATASERVER);
		IStatisticsService statistics = DataflowLocator.getStatisticsService();
		// The task starts immediately and repeats every second, reading the shared statistics
		// service's live and stored TCP client counts.
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
			metrics.storeMetric(new DataserverMetric(MetricType.DATASERVER_TCP_LIVE_CONN, statistics.getClientCount(ClientType.TCP_Live), null));
			metrics.storeMetric(new DataserverMetric(MetricType.DATASERVER_TCP_STORED_CONN, statistics.getClientCount(ClientType.TCP_Stored), null));
		}, 0, 1, TimeUnit.SECONDS);
		new MonitoringService().start(monitor.getIntValue());

		logger.info("Data server (" + type + ") live on port " + livePort.getValue() + ", stored on port " + storedPort.getValue());
		Asio.keepRunning(service);
		Asio.runIOService(service, logger);
	}

	/**
	 * The cache feeds the live server: a descriptor's first subscriber subscribes it on the cache,
	 * whose values the server sends; the last one leaving unsubscribes it.
	 */
	private static void feed(final ILiveDataServer liveServer, final DataCacheProvider dataCache) {
		// The map keeps the exact listener object given to the cache. Unsubscribing needs that
		// same instance, and a fresh lambda would be a different object.
		final Map<TypeDescriptor, ILiveDataListener> listeners = new ConcurrentHashMap<>();
		liveServer.addSubscriptionInfo(new ISubscriptionInfo() {
			@Override
			public void someSubscriptions(TypeDescriptor descriptor) {
				// Every value the cache delivers for the descriptor is sent to that descriptor's
				// subscribers on the live server.
				ILiveDataListener listener = data -> liveServer.send(descriptor, data);
				listeners.put(descriptor, listener);
				dataCache.subscribe(descriptor, listener);
			}

			@Override
			public void noSubscriptions(TypeDescriptor descriptor) {
				// remove both drops the entry and returns the listener that was subscribed, so the
				// cache removes the right one.
				dataCache.unsubscribe(descriptor, listeners.remove(descriptor));
			}

			// Only a descriptor's first and last subscriber matter here; changes for individual
			// subscribers need no action.
			@Override
			public void addedSubscription(TypeDescriptor descriptor, int subscriber) {
			}

			@Override
			public void removedSubscription(TypeDescriptor descriptor, int subscriber) {
			}
		});
		// The cache's connection state is passed on to the live server. Connect errors are
		// ignored, which leaves the last status in place.
		dataCache.addConnectionListener(new IConnectionListener() {
			@Override
			public void connected() {
				liveServer.setConnectionStatus(true);
			}

			@Override
			public void disconnected() {
				liveServer.setConnectionStatus(false);
			}

			@Override
			public void connectError(String msg) {
			}
		});
	}
}
