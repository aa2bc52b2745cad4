/*
 * Keeps one TCP session to a remote record server, opened on demand when a subscription or a
 * server-time query first needs it, and passes incoming data to per-descriptor listeners. Public
 * methods post their work to the IOService as custom callbacks, and the file's comments state that
 * callbacks run on the service thread, so the fields are changed there. A session moves
 * NotConnected, Connecting, SendingSignIn, WaitingSignIn, Connected: Connector opens the socket
 * and writes a SignIn record, and the read callback waits for the server's SignIn before it
 * creates the keep-alive writer and resends every subscription. Read, write and keep-alive errors
 * and server Shutdown records all go through connectionError, which tears the session down and may
 * schedule a reconnect.
 */
package com.gallato.dataflow.lib.prov.live.tcp.provider;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleConnect;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IHandleWrite;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.asio.lib.api.protocol.SignIn;
import com.gallato.asio.lib.api.protocol.GallaToDefaultConfiguration;
import com.gallato.asio.lib.api.protocol.UTCTime;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError;
import com.gallato.asio.lib.api.protocol.session.IHandleReadRecordKeepAlive;
import com.gallato.asio.lib.api.protocol.session.IHandleWriteKeepAlive;
import com.gallato.asio.lib.api.protocol.session.RecordReaderKeepAlive;
import com.gallato.asio.lib.api.protocol.session.WriterKeepAlive;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordFactory;
import com.gallato.asio.lib.api.record.RecordWriter;
import com.gallato.dataflow.lib.api.live.IConnectionListener;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.live.ITimeOfServer;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.prov.live.provider.Subscriptions;
import com.gallato.dataflow.lib.prov.live.tcp.ConnectionStatus;
import com.gallato.dataflow.lib.prov.live.tcp.EventRaceWithData;
import com.gallato.dataflow.lib.prov.live.tcp.EventWithData;
import com.gallato.dataflow.lib.prov.live.tcp.HandleAlias;
import com.gallato.dataflow.lib.prov.live.tcp.HandleWithData;
import com.gallato.dataflow.lib.prov.live.tcp.LiveDataRequest;
import com.gallato.dataflow.lib.prov.live.tcp.LiveDataRequestResponse;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.autolog.Logger;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of live data provider over TCP record-based protocol.
 */
public class LiveDataProviderTCP implements ILiveDataProvider {
	public final static int idLiveDataRequest = 0x21100000;
	public final static int idLiveDataRequestResponse = 0x21200000;
	public final static int idConnectionStatus = 0x21300000;

	/**
	 * Handshake order of one session; Connected is reached only after the server's SignIn record
	 * has been read.
	 */
	public enum State {
		NotConnected, Connecting, SendingSignIn, WaitingSignIn, Connected
	}

	private static final Logger			LOGGER						= Logger.getLogger(LiveDataProviderTCP.class);
	private static final Duration		myReconnect					= GallaToDefaultConfiguration.DEFAULT_RECONNECT;
	private static final Duration		myKeepAlive					= GallaToDefaultConfiguration.DEFAULT_KEEPALIVE;
	private static final Duration		myTimeout					= GallaToDefaultConfiguration.DEFAULT_TIME_OUT;
	private static final int			readerPriority				= 1000;

	//
	private final Subscriptions			subscriptions				= new Subscriptions();
	/**
	 * Filled by HandleAlias records and read for HandleWithData records, which carry only the
	 * handle and not the full descriptor.
	 */
	private final Map<Integer, TypeDescriptor> handle_to_descriptor	= new HashMap<Integer, TypeDescriptor>();
	private final List<IConnectionListener> connection_listeners	= new LinkedList<IConnectionListener>();
	private final IRecordFactory		factory						= new RecordFactoryProvider();
	// const
	private final IOService				service;
	private final SocketAddress			address;
	private final boolean				reconnect;
	private final String				signinGroup;
	private final String				identifier;
	// dynamic
	private RecordReaderKeepAlive		reader						= null;
	/**
	 * Created only once the server's SignIn arrives, because its keep-alive interval comes from
	 * that record.
	 */
	private WriterKeepAlive				writer						= null;
	private State						state						= State.NotConnected;
	private ITimeOfServer				time_callback				= null;
	/**
	 * Wall-clock milliseconds at which the UTCTime query was sent, used to measure the round trip.
	 */
	private long						send_time;
	/**
	 * Requests written but not yet answered; each LiveDataRequest and UTCTime query counts, and
	 * each response or time reply takes one off.
	 */
	private int							pendingRequests;
	/**
	 * Changed only through setConnectedStatus, so listeners hear connected or disconnected only on
	 * a real transition.
	 */
	private boolean						connectedToDataSource = false;
	
	public LiveDataProviderTCP(IOService ioservice, SocketAddress address,
			boolean reconnect, String signinGroup, String identifier) {
		this.service = ioservice;
		this.address = address;
		this.reconnect = reconnect;
		this.signinGroup = signinGroup;
		this.identifier = identifier;
	}

	/** Connects to the remote host. */
	private void connect() {
		// Setting Connecting before the connector starts stops subscribe and getTimeOfServer from
		// calling connect again, since they only connect from NotConnected.
		state = State.Connecting;
		LOGGER.warn("Connecting to " + address);
		new Connector(service).start();
	}

	/** Connects the socket and sends the sign-in record, retrying on failure. */
	private class Connector implements IHandleConnect, IHandleTimeout {
		private final TCPSocket	socket;

		/** Construct a connector without starting it. */
		private Connector(IOService service) {
			this.socket = new TCPSocket(service);
		}

		/** Start actual connection process. */
		void start() {
			socket.connect(address, this);
		}

		@Override
		public void handle_connect(IOMessageCode error) {
			if (error.isOK()) {
				LOGGER.warn("Connected to " + address);
				// The reader is created before the SignIn write so the server's reply can be read;
				// a read that takes longer than myTimeout is reported to handleKeepAliveError as
				// ReadTimeout.
				reader = new RecordReaderKeepAlive(socket, factory,
						handleReadRecordKeepAlive, handleKeepAliveError, myTimeout.inMillis(), readerPriority);
				SignIn sign_in = new SignIn(signinGroup, identifier, 0, myKeepAlive);
				// The SignIn goes out on the raw socket rather than through a keep-alive writer;
				// handleWrite moves the state on to WaitingSignIn once the write completes.
				state = State.SendingSignIn;
				socket.write(RecordWriter.allocate_and_encode(sign_in),
						handleWrite);
			} else {
				LOGGER.error("Error connecting to " + address + ": "
						+ error.toString());
				for (IConnectionListener listener : connection_listeners) {
					listener.connectError(error.toString());
				}
				// A failed connect retries after myReconnect on the same socket, with this
				// connector as the timer handler, whatever the reconnect flag or the subscriptions
				// say.
				Asio.waitFromNowOnce(socket.getIOService(), myReconnect, this);
			}
		}

		@Override
		public void handle_timeout(IOMessageCode error) {
			// A timer that ends with an error stops the retry loop.
			if (error.isOK()) {
				this.start();
			}
		}
	}
	
	private void setConnectedStatus(boolean connectedToDataSource) {
		if (this.connectedToDataSource != connectedToDataSource) {
			this.connectedToDataSource = connectedToDataSource;
			if (connectedToDataSource) {
				for (IConnectionListener listener : connection_listeners) {
					listener.connected();
				}
			} else {
				for (IConnectionListener listener : connection_listeners) {
					listener.disconnected();
				}
			}
		}
	}
			
	/**
	 * Severity sets the reconnect delay in seconds: a Shutdown passes its own value, a read
	 * timeout 5, I/O errors 1, protocol errors 20 and a deliberate close 0.
	 */
	private void connectionError(int severity, Object reason) {
		if (reader == null) return;
		state = State.NotConnected;
		LOGGER.warn("Disconnected | " + reason);
		setConnectedStatus(false);
		reader.cancel();
		if (writer != null)	writer.cancel();
		reader = null;
		writer = null;
		// Reconnecting only makes sense while someone still needs the link, either a subscription
		// or a pending time query. Otherwise subscriptions and the time query are dropped so a
		// later subscribe or time query starts from a clean state.
		if ((reconnect) && (!subscriptions.isEmpty() || time_callback != null)) {
			// reconnect
			state = State.Connecting;
			// Severity is clamped to at least one second, so a close with severity 0 waits 1 s and
			// a protocol error waits 20 s.
			Asio.waitFromNowOnce(service, new Duration(Math.max(1, severity), Duration.Unit.SECONDS), handleTimeout);
		} else {
			subscriptions.clear();
			time_callback = null;
		}
	}
	
	// ----------------------------------------------------------------------
	// All following functions are executed in service thread:
	// ----------------------------------------------------------------------
	
	private void gotAlias(HandleAlias record) {
		// Alias records are part of setting up a subscription, so they do not change the connected
		// status.
		final int handle = record.getHandle();
		final TypeDescriptor descriptor = record.getTypeDescriptor();
		handle_to_descriptor.put(handle, descriptor);
		// this is just part of subscribing process, not satisfying condition for connected status
		LOGGER.debug("Handle " + handle + " = " + descriptor);
	}
	
	private void gotLiveDataRequestResponse(LiveDataRequestResponse response) {
		LiveDataRequest request = response.getRequest();
		String st = "Request response: " + request.getDescriptor() + " " +
				(request.subscribe() ? "on" : "off") + " " +
				(response.isOK() ? "Ok" : (response.isDenied() ? "Denied" : "Error"));
		if (response.getMessage() != null)
			st += " (" + response.getMessage() + ")";
		LOGGER.debug(st);
		// Every request response, whether OK, denied or error, counts as an answered request.
		finishRequest();
	}
	
	private void gotData(TypeDescriptor descriptor, byte[] data) {
		// A null list is treated as no subscription for this descriptor.
		List<ILiveDataListener> listeners = subscriptions.getListener(descriptor);
		if (listeners != null) {
			// got data for event+type -> connected
			setConnectedStatus(true);
			for (ILiveDataListener listener :listeners) {
				listener.liveData(data);
			}
		} else {
			LOGGER.debug("Not subscribing to: " + descriptor);
		}
		
	}
	
	private void gotHandleWithData(int handle, byte[] bytes) {
		final TypeDescriptor descriptor = handle_to_descriptor.get(handle);
		if (descriptor != null) {
			gotData(descriptor, bytes);
		} else {
			LOGGER.warn("Received data (" + descriptor + ") for unknown handle " + handle);
		}
	}
	
	private void sendRequest(IRecord record) {
		// The count goes up before the write, so a response cannot arrive and take the count below
		// zero.
		pendingRequests++;
		writer.write(RecordWriter.allocate_and_encode(record), handleWriteKeepAlive);
	}
	
	private void finishRequest() {
		pendingRequests--;
		// Once the last outstanding answer arrives with no subscriptions left, the session is
		// closed on purpose; for example, unsubscribing the only descriptor sends one off request,
		// its response brings the count to 0, and connectionError runs with severity 0.
		if ((pendingRequests == 0) && subscriptions.isEmpty()) {
			connectionError(0, "No subscriptions - closing connection");
		}
	}
	
	private void sendSubscriptionRequest(TypeDescriptor descriptor, boolean subscribeOn) {
		LiveDataRequest request = new LiveDataRequest(descriptor, subscribeOn);
		LOGGER.debug("Adding a subscription to: " + request);
		sendRequest(request);
	}
	
	private void sendSubscriptionRequests() {
		// Resends every stored subscription on a new session, including those added while the
		// connection was still being set up.
		for (TypeDescriptor descriptor : subscriptions.getSubscriptions()) {
			sendSubscriptionRequest(descriptor, true);
		}
	}
	
	// ----------------------------------------------------------------------
	// Callbacks
	// All following functions are executed in service thread:
	// ----------------------------------------------------------------------

	/** Once a record has been read */
	private final IHandleReadRecordKeepAlive handleReadRecordKeepAlive = new IHandleReadRecordKeepAlive() {
		@Override
		public void handle_read_record_keep_alive(IRecord record) {
			if (LOGGER.isTraceEnabled() && record != null) LOGGER.trace(record);
			// Records are acted on only in Connected; the other branches handle the handshake or
			// treat the record as a protocol error.
			if (state == State.Connected) {
				if (record == null) {
					LOGGER.warn("Ignoring null record");
					return;
				} else if (record instanceof HandleAlias) {
					gotAlias((HandleAlias)record);
				} else if (record instanceof LiveDataRequestResponse) {
					gotLiveDataRequestResponse((LiveDataRequestResponse)record);
				} else if (record instanceof HandleWithData) {
					HandleWithData hwd = (HandleWithData)record;
					gotHandleWithData(hwd.getHandle(), hwd.getBytes());
				} else if (record instanceof EventWithData) {
					// we have data for event+type -> sure we're connected
					EventWithData ewd = (EventWithData)record;
					TypeDescriptor descriptor = new TypeDescriptor(ewd.getEvent(), ewd.getType());
					gotData(descriptor, ewd.getBytes());
				} else if (record instanceof EventRaceWithData) {
					// we have data for event+race+type -> sure we're connected
					EventRaceWithData erwd = (EventRaceWithData)record;
					// The race-level descriptor is built from the event-race value, so it matches
					// a subscription made with that same descriptor.
					TypeDescriptor descriptor = new TypeDescriptor(erwd.getEventRace(), erwd.getType());
					gotData(descriptor, erwd.getBytes());
				} else if (record instanceof Shutdown) {
					Shutdown shutdown = (Shutdown)record;
					connectionError(shutdown.getSeverity(), "Connection shut down | " + shutdown);
				} else if (record instanceof UTCTime) {
					gotTimeOfServer((UTCTime)record);
				} else if (record instanceof ConnectionStatus) {
					setConnectedStatus(((ConnectionStatus)record).getConnectedToDataSource());
				} else {
					LOGGER.warn("Ignoring record " + record.getHeader());
				}
				
			} else if (state == State.WaitingSignIn) {
				// During the handshake only a SignIn or a Shutdown is accepted; anything else,
				// null included, closes the session with severity 20.
				if ((record != null) && (record instanceof SignIn)) {
					// ok, it is SignIn record
					SignIn sign_in = (SignIn)record;
					// The writer's keep-alive interval comes from the server's SignIn, not from
					// the myKeepAlive value this side sent.
					writer = new WriterKeepAlive(reader.getSocket(), handleKeepAliveError, sign_in.get_keep_alive().inMillis());
					LOGGER.info("Connected to " + sign_in.get_identifier() + " (client " + sign_in.custom() + ")");
					state = State.Connected;
					// Answers to requests from an earlier session will never arrive, so the count
					// starts again from zero.
					pendingRequests = 0;
					sendSubscriptionRequests();
					// A time query made while the connection was still being set up is sent now.
					if (time_callback != null) {
						// someone needs time_callback
						queryTimeOfServer();
					}
				} else if ((record != null) && (record instanceof Shutdown)) {
					Shutdown shutdown = (Shutdown)record;
					connectionError(shutdown.getSeverity(), "Connection refused | " + shutdown);
				} else {
					connectionError(20, "Expecting sign-in record");
				}
			} else {
				// This covers a record that arrives while still NotConnected, Connecting or
				// SendingSignIn, for example before handleWrite has moved the state to
				// WaitingSignIn.
				connectionError(20, "Reading in wrong state");
			}
		}
	};
	
	/** Once an error occurs while reading. */
	private final IHandleKeepAliveError handleKeepAliveError = new IHandleKeepAliveError() {
		@Override
		public void handle_keep_alive_error(IOMessageCode error,
				com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError.KeepAliveError type) {
			// A read timeout waits 5 s before reconnecting; any other keep-alive error waits 1 s.
			if (type == KeepAliveError.ReadTimeout) {
				connectionError(5, "Timeout");
			} else {
				connectionError(1, error);
			}
		}
	};

	/** Once data have been sent. */
	private final IHandleWrite handleWrite = new IHandleWrite() {
		@Override
		public void handle_write(IOMessageCode error) {
			if (error.isOK()) {
				state = State.WaitingSignIn;
			} else {
				connectionError(1, error);
			}
		}
	};

	/** Once timeout expired while waiting to reconnect. */
	private final IHandleTimeout handleTimeout = new IHandleTimeout() {
		@Override
		public void handle_timeout(IOMessageCode error) {
			// A cancelled timer is ignored.
			if (error.isCancelled()) return;
			if ((subscriptions.isEmpty()) && (time_callback == null)) {
				// With no demand left the provider returns to NotConnected, so a later subscribe
				// or time query calls connect itself.
				state = State.NotConnected; 
			} else {
				connect();
			}
		}
	};

	/** Once a data have been written. */
	private final IHandleWriteKeepAlive handleWriteKeepAlive = new IHandleWriteKeepAlive() {
		@Override
		public void handle_write_keep_alive(IOMessageCode error) {
			if (!error.isOK()) {
				connectionError(1, error);
			}
		}
	};
	
	// ----------------------------------------------------------------------
	private void queryTimeOfServer() {
		// Goes through sendRequest so the reply is counted like a subscription response.
		sendRequest(new UTCTime(0));
		send_time = System.currentTimeMillis();
	}
	
	private void gotTimeOfServer(UTCTime time) {
		if (time_callback != null) {
			// The server's time is assumed to be taken halfway through the round trip; for
			// example, a 101 ms round trip and server time T give T+50 with an error margin of 51
			// ms.
			long duration = System.currentTimeMillis() - send_time;
			time_callback.gotTimeOfServer(time.getTime() + duration / 2, duration - duration / 2);
			// Clearing the callback first lets a new query be made, and finishRequest may then
			// close the session if no subscriptions remain.
			time_callback = null;
			finishRequest();
		} else {
			LOGGER.warn("Got unexpected UTCTime record");
		}
	}
	
	// ----------------------------------------------------------------------
	// Public API (thread-safe):
	// ----------------------------------------------------------------------

	@Override
	public String getIdentifier() {
		return "tcp " + address;
	}

	@Override
	public void getTimeOfServer(final ITimeOfServer callback) {
		// Checked on the calling thread so a null callback fails at once rather than on the
		// service thread.
		if (callback == null) throw new NullPointerException();
		service.addCustomCallback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				// Only one query is outstanding at a time; the callback of a second caller is
				// dropped, not queued.
				if (time_callback != null) {
					// query already issued, ignore subsequent queries
					return;
				}
				time_callback = callback;
				if (state == State.Connected) {
					queryTimeOfServer();
				} else if (state == State.NotConnected) {
					connect();
				} else {
					// will be queried after connection established
				}
			}			
		});
	}
	
	@Override
	public void addConnectionListener(final IConnectionListener listener) {
		service.addCustomCallback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				connection_listeners.add(listener);
			}
		});
	}
	
	@Override
	public void removeConnectionListener(final IConnectionListener listener) {
		service.addCustomCallback(new IHandleCustomCallback () {
			@Override
			public void handle_custom_callback() {
				connection_listeners.remove(listener);
			}
		});		
	}

	@Override
	public void subscribe(final TypeDescriptor descriptor, final ILiveDataListener listener) {
		service.addCustomCallback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				// The listener is stored before the state check, so a subscription made during
				// Connecting or WaitingSignIn is sent by sendSubscriptionRequests after sign-in.
				subscriptions.setListener(descriptor, listener);
				if (state == State.Connected) {
					sendSubscriptionRequest(descriptor, true);
				} else if (state == State.NotConnected) {
					LOGGER.warn("Live data provider disconnected. Connecting...");
					connect();
				} else {
					// will be subscribed when connection established
				}
			}
		});
	}

	@Override
	public void unsubscribe(final TypeDescriptor descriptor, final ILiveDataListener listener) {
		service.addCustomCallback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				try {
					// An off request goes out only when clearListener reports no remaining
					// listeners for the descriptor and a session is up; while disconnected,
					// removing the entry is enough, since only stored subscriptions are resent.
					boolean pendingListeners = subscriptions.clearListener(descriptor, listener);
					if ((state == State.Connected) && !pendingListeners) {
						sendSubscriptionRequest(descriptor, false);
					}
				} catch (Subscriptions.NotSet ex) {
					// Subscriptions.NotSet is logged and otherwise ignored, so unsubscribing a
					// listener that is not registered has no further effect.
					LOGGER.warn(null, ex);
				}			
			}
		});		
	}
	
	// ----------------------------------------------------------------------
	// State query
	// ----------------------------------------------------------------------
	
	public State getState() {
		return state;
	}
	
	@Override
	public boolean isLiveConnected() {
		// True once the server's SignIn has been read; whether the server reaches its data source
		// is tracked separately and reported through the connection listeners.
		return getState() == LiveDataProviderTCP.State.Connected;
	}
	
}
