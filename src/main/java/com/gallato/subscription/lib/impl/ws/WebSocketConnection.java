/*
 * Streams race tracking data from a server over a WebSocket and passes it to the subscription
 * listeners through an APIMessagesSender. start registers the controllers, picks the requested
 * time window, builds the endpoint URI and connects only when the race is initialized. Each
 * complete binary message is parsed as a run of records, each led by an int type code, while
 * LoadingProgress follows the sequences. After each message the overall progress is reported, and
 * the socket may then be closed; abnormal closes start reconnection attempts timed by
 * ReconnectionPolicy.
 */
package com.gallato.subscription.lib.impl.ws;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IControlPassing;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionSnapped;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.impl.data.Position;
import com.gallato.subscription.lib.impl.IInternalStatusListener;
import com.gallato.subscription.lib.impl.Subscriptions;
import com.gallato.subscription.lib.impl.competitor.PositionSnapped;
import com.gallato.subscription.lib.impl.control.ControlPassing;
import com.gallato.subscription.lib.impl.control.ControlPassings;
import com.gallato.subscription.lib.impl.gms.GMSSubscriptionsReceiver;
import com.gallato.subscription.lib.impl.io.IUserMessage;
import com.gallato.subscription.lib.impl.io.controllers.SequenceTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.json.JSONException;
import org.json.JSONObject;

@ClientEndpoint
public class WebSocketConnection {

	private final static Logger LOGGER = Logger.getLogger(WebSocketConnection.class);
	/**
	 * Set by onOpen; sendSequenceNumber and sendMessage use it, so they need the socket to be open
	 * first.
	 */
	private Session userSession = null;
	private final LoadingProgress loadingProgress;
	private final ReconnectionPolicy reconnectionPolicy;

	private final URI wsUri;
	/**
	 * Built by start and used by every connect, including reconnections, so start must run before
	 * any connect.
	 */
	private URI fullUri;

	private final IRace race;

	private final APIMessagesSender apiMessagesSender;
	/**
	 * Returned by connectToServer and used only to close the socket once loading is done.
	 */
	private Session session;
	private final DateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	/**
	 * Chunks of a binary message delivered in parts, kept until its last part arrives.
	 */
	private final ByteArrayOutputStream partialMessage = new ByteArrayOutputStream();

	public WebSocketConnection(URI wsUri, IRace race, IInternalStatusListener internalStatusListener,
			Subscriptions subscriptions, GMSSubscriptionsReceiver gmsSubscriptions) {
		this.wsUri = wsUri;
		this.fullUri = null;
		this.race = race;
		this.apiMessagesSender = new APIMessagesSender(internalStatusListener, subscriptions, gmsSubscriptions);
		dateformatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		loadingProgress = new LoadingProgress();
		reconnectionPolicy = new ReconnectionPolicy();
	}

	private URI createURI(long fromTime, long toTime) {
		StringBuffer uri = new StringBuffer();

		// ws://localhost:8080/ds/eventId/raceId/fromTime/toTime/eventTypeUuid Format of URI
		// for the request
		uri.append(wsUri.toString()).append("/ds/").append(this.race.getEvent().getId()).append("/")
				.append(this.race.getId()).append("/").append(fromTime).append("/").append(toTime).append("/")
				.append(this.race.getEvent().getEventType().getUuid());
		try {
			return new URI(uri.toString());
		} catch (URISyntaxException e) {
			return wsUri;
		}
	}

	/**
	 * Listeners are set up before calculateWeights because the weights come from the sender's data
	 * types. The window defaults to the race tracking span and is replaced by the first controller
	 * whose descriptor type is 18, 25, 19 or 27; the break ignores any later match, and the cast
	 * requires that controller to be a SequenceTypeController.
	 */
	public void start(List<TypeController> controllers) {
		this.apiMessagesSender.startLive();
		this.apiMessagesSender.startStored();
		this.apiMessagesSender.initializeListeners(controllers);

		this.loadingProgress.calculateWeights(this.apiMessagesSender.getDataTypes(), this.race.getEvent().getEventType());
		long fromTime = this.race.getTrackingStartTime();
		long toTime = this.race.getTrackingEndTime();

		// Competitor position types (plain and snapped) define the requested time window
		for (TypeController typeController : controllers) {
			int type = typeController.getDescriptor().getType();
			if (type == 18
					|| type == 25
					|| type == 19 
					|| type == 27
					) {
				fromTime = ((SequenceTypeController) typeController).getFromTime();
				toTime = ((SequenceTypeController) typeController).getToTime();
				break;
			}
		}

		// The URI is built even for an uninitialized race, which then reports full progress
		// without connecting.
		this.fullUri = this.createURI(fromTime, toTime);

		if (this.race.isInitialized()) {
			try {
				connect();
			} catch (Exception e) {
				this.apiMessagesSender.sendError("Error connecting with the web socket:" + e.getMessage(), IUserMessage.UserMessageType.ALWAYS_SENT);
			}
		} else {
			this.apiMessagesSender.sendProgress(this.race, 1.0f);
		}
	}

	/**
	 * This same instance is the endpoint, so all callbacks share its partialMessage and
	 * loadingProgress.
	 */
	private void connect() throws Exception {
		WebSocketContainer container = ContainerProvider.getWebSocketContainer();
		this.session = container.connectToServer(this, this.fullUri);
	}

	@OnOpen
	public void onOpen(Session userSession) {
		LOGGER.info("Opening the websocket");
		this.userSession = userSession;
		// Drops any parts left from a dropped connection so the next message starts from an empty
		// buffer.
		partialMessage.reset();
	}

	@OnError
	public void onError(Throwable error) {
		LOGGER.error(error.getMessage());
		this.apiMessagesSender.sendError("Error connecting with the web socket:" + error.getMessage(), IUserMessage.UserMessageType.ALWAYS_SENT);
	}

	@OnClose
	public void onClose(Session userSession, CloseReason reason) {
		LOGGER.info("Closing the websocket");
		// A normal closure, such as the close issued from onMessage, ends here without
		// reconnecting.
		if (!reason.getCloseCode().equals(CloseReason.CloseCodes.NORMAL_CLOSURE)) {

			// Retries until a connect succeeds; each failure asks the policy for the next wait in
			// seconds, so a timeout of 5 sleeps 5000 ms on the callback thread.
			for (;;) {
				int timeout = this.reconnectionPolicy.failure();
				try {
					LOGGER.info("Trying to reconnect after timeout " + timeout + " seconds");
					Thread.sleep(timeout * 1000L);
					connect();
					return;
				} catch (Exception ex) {
					LOGGER.error("Error reconnecting: " + ex.getMessage());
				}
			}

		}
	}

	@OnMessage
	public void onMessage(byte[] b, boolean last, Session session) {

		// Records may be split across parts, so parsing waits for the whole message.
		partialMessage.write(b, 0, b.length);
		if (!last) {
			return;
		}
		// The copy holds all parts; resetting after it leaves the stream empty for the next
		// message.
		ByteBuffer buffer = ByteBuffer.wrap(partialMessage.toByteArray());
		partialMessage.reset();

		// Any received message resets the reconnection policy, so the next failure starts again
		// from its first timeout.
		this.reconnectionPolicy.connected();

		while (buffer.hasRemaining()) {

			// Fields are read in ByteBuffer's default big-endian order, and each case must consume
			// its whole record so the next type int lines up.
			int type = buffer.getInt();
			LOGGER.trace("Received " + type);

			switch (type) {

				// Loading progress
				case 105:
					// Arguments are read left to right, so the int precedes the float in the
					// record.
					this.loadingProgress.updateProgress(buffer.getInt(), buffer.getFloat());
					break;

				// Start of a sequence
				case 100:
					// The three ints are passed in the order they appear in the record.
					this.loadingProgress.addSequence(buffer.getInt(), buffer.getInt(), buffer.getInt());
					break;

				// End of a sequence
				case 102:
					this.loadingProgress.endSequence(buffer.getInt());
					break;

				// Competitor positions
				case 18:
				case 25:

					// Layout: 8-byte sequence, 8-byte timestamp, UUID, then the compressed
					// position read by readPosition.
					Long sequence = buffer.getLong();
					long timeStamp = buffer.getLong();
					UUID uuid = SerializationHelper.getUUID(buffer);

					// Code 25 gives true and 18 gives false.
					boolean isRepaired = type != 18;
					
					this.apiMessagesSender.sendCompetitorPosition(this.race, uuid,
							readPosition(buffer, timeStamp, false, isRepaired));
					this.loadingProgress.updateSequence(type, sequence);

					break;

				// Competitor snapped positions
				case 19:
				case 27:
					sequence = buffer.getLong();
					timeStamp = buffer.getLong();
					uuid = SerializationHelper.getUUID(buffer);
					
					isRepaired = type != 19;

					// The cast relies on readPosition returning a PositionSnapped when isSnapping
					// is true.
					this.apiMessagesSender.sendCompetitorSnappedPosition(this.race, uuid,
							(IPositionSnapped) this.readPosition(buffer, timeStamp, true, isRepaired));
					this.loadingProgress.updateSequence(type, sequence);

					break;

				// Control point positions
				case 20:
				case 26:
					sequence = buffer.getLong();
					timeStamp = buffer.getLong();
					uuid = SerializationHelper.getUUID(buffer);
					// Control point records carry an int code between the UUID and the position.
					int code = buffer.getInt();
					isRepaired = type != 20;
					this.apiMessagesSender.sendControlPointPosition(this.race, uuid,
							this.readPosition(buffer, timeStamp, false, isRepaired), code);
					this.loadingProgress.updateSequence(20, sequence);
					break;

				// Competitor control passings
				case 34:
					// Passings use a 36-character text UUID, then an 8-byte value that is skipped.
					uuid = this.readUUID(buffer);
					buffer.getLong();
					this.apiMessagesSender.sendControlPassings(this.race, uuid,
							this.readControlPassings(this.race, buffer));
					break;

				// Control route
				case 35:
					// The route record is read and discarded: text UUID, a double time truncated
					// to long, then the UUID list, keeping later records aligned.
					this.readUUID(buffer);
					timeStamp = (long) buffer.getDouble();
					this.readControlRoute(buffer);
					break;

				// Control split
				case 36:
					// Consumed only to stay aligned: a UUID and three doubles.
					SerializationHelper.getUUID(buffer);
					buffer.getDouble();
					buffer.getDouble();
					buffer.getDouble();
					break;

				// Server asks for the last loaded sequence number
				case 103:
					// Replies with the last sequence loaded for that type.
					int sequenceType = buffer.getInt();
					Long lastSequence = this.loadingProgress.getLoadedSequence(sequenceType);
					this.sendSequenceNumber(sequenceType, lastSequence);
					break;

				default:
					// Ignore
					break;

			}

		}

		// Progress is reported once per complete message, not per record.
		boolean isClosed = this.apiMessagesSender.sendProgress(this.race, this.loadingProgress.getProgress());

		if (isClosed) {
			try {
				long now = TimeUtils.getUTCTime();
				// While the current time is inside the tracking window the socket stays open.
				if (now < this.race.getTrackingStartTime() || now > this.race.getTrackingEndTime()) {
					this.session.close();
				} 
			} catch (IOException e) {
				this.apiMessagesSender.sendError("Error closing the web socket:" + e.getMessage(),
						IUserMessage.UserMessageType.ALWAYS_SENT);
			}
		}

	}

	/**
	 * Reads 36 bytes as UTF-8 text in dashed UUID form; UUID.fromString throws
	 * IllegalArgumentException if the text is malformed.
	 */
	private UUID readUUID(ByteBuffer buffer) {
		byte[] bytes = new byte[36];
		for (int i = 0; i < 36; i++) {
			bytes[i] = buffer.get();
		}
		return UUID.fromString(new String(bytes, StandardCharsets.UTF_8));
	}

	/**
	 * Sends a JSON object with keys type, sequenceType and sequence as a binary frame, encoded
	 * with the platform default charset.
	 */
	private void sendSequenceNumber(int sequenceType, long sequence) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", 103);
			json.put("sequenceType", sequenceType);
			json.put("sequence", sequence);
			this.userSession.getAsyncRemote().sendBinary(ByteBuffer.wrap(json.toString().getBytes()));
		} catch (JSONException e) {
			LOGGER.error("Impossible to create the JSON", e);
		}
	}

	/**
	 * Sent asynchronously over the session stored by onOpen.
	 */
	public void sendMessage(String message) {
		this.userSession.getAsyncRemote().sendText(message);
	}

	/**
	 * The compressed position's own time is replaced by the given timeStamp; plain positions get
	 * 0.0 in the last slot, while snapped ones read one more double from the buffer.
	 */
	public IPosition readPosition(ByteBuffer buffer, long timeStamp, boolean isSnapping, boolean multipleDimensions) {

		IPosition position = ModelLocator.getPositionFactory().createCompressedPosition(buffer,
				true);

		if (!isSnapping) {
			return new Position(timeStamp, position.getLongitude(), position.getLatitude(), position.getHeight(),
					position.getDirection(), position.getSpeed(), 0.0);
		} else {
			return new PositionSnapped(timeStamp, position.getLongitude(), position.getLatitude(), position.getHeight(),
					position.getDirection(), position.getSpeed(), buffer.getDouble());
		}
	}

	private ControlPassings readControlPassings(IRace race, ByteBuffer buffer) {
		// The short is a byte length of 24 per entry, e.g. 72 gives 3 entries, each a UUID looked
		// up as a control of the race's event followed by an 8-byte timestamp.
		int l = buffer.getShort() / 24;
		List<IControlPassing> marks = new ArrayList<IControlPassing>(l);
		for (int i = 0; i < l; i++) {
			IControl control = race.getEvent().getControl(SerializationHelper.getUUID(buffer));
			long timeStamp = buffer.getLong();
			marks.add(new ControlPassing(timeStamp, control));
		}
		return new ControlPassings(marks);
	}

	private void readControlRoute(ByteBuffer buffer) {
		// The short is a byte length of 16 per UUID, e.g. 48 reads and discards 3 UUIDs.
		int l = buffer.getShort() / 16;
		for (int i = 0; i < l; i++) {
			SerializationHelper.getUUID(buffer);
		}
	}
}
