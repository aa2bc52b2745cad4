/*
 * Builds an in-memory event and race model from a key-value parameter set, or events from JSON
 * sources, and keeps every model object in UUID-keyed caches. createRace obtains the parameter
 * set, doCreateRace checks it and registers the Event and Race, and readParameters then fills in
 * race series, controls, control routes, path routes, competitor classes, competitors and teams.
 * Later readers look up objects that earlier readers cached, so that order matters. Each add
 * method merges a duplicate UUID into the instance already cached, so reloading updates shared
 * objects in place. Server and database attachments are set on the event after the race is built,
 * and deleteCache empties all caches.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.attachment.IAttachmentManager;
import com.gallato.model.lib.api.event.CreateModelException;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IEventFactory;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceSerie;
import com.gallato.model.lib.api.event.ITeam;
import com.gallato.model.lib.api.event.RaceCompetitorStatusType;
import com.gallato.model.lib.api.event.RaceLoadingException;
import com.gallato.model.lib.api.event.RaceStatusType;
import com.gallato.model.lib.api.event.RaceVisibilityType;
import com.gallato.model.lib.api.event.StartTimeType;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IPathRoute;
import com.gallato.model.lib.api.route.IPathRouteFactory;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.impl.event.json.JSONClubsReader;
import com.gallato.model.lib.impl.event.json.JSONEventsReader;
import com.gallato.model.lib.impl.event.json.JSONRacesReader;
import com.gallato.model.lib.impl.event.json.NotExistJSONException;
import com.gallato.model.lib.impl.event.json.ReadingJSONException;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.model.lib.impl.route.ControlPoint;
import com.gallato.model.lib.impl.route.ControlRoute;
import com.gallato.util.lib.api.UtilLocator;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.exceptions.TimeOutException;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds all caches as instance state, so objects are shared and merged only among races built
 * through the same factory instance.
 */
public class EventFactory implements IEventFactory {

	private static final Logger LOGGER = Logger.getLogger(EventFactory.class);

	/**
	 * Top-level parameter keys read directly from the parameter set; RaceID is required by
	 * readRaceInfo and EventID by doCreateRace.
	 */
	private static final String RACE_ID = "RaceID";
	private static final String RACE_NAME = "RaceName";

	private static final String EVENT_ID = "EventID";
	private static final String EVENT_NAME = "EventName";
	private static final String EVENT_TYPE = "EventType";
	private static final String EVENT_START_TIME = "EventStartTime";
	private static final String EVENT_END_TIME = "EventEndTime";
	private static final String WEB_URL = "WebURL";

	/**
	 * Optional race keys: readRaceInfo applies each one only when it is present, except that
	 * EventStartTime is read unconditionally as the last status-time fallback.
	 */
	private static final String RACE_START_TIME = "RaceStartTime";
	private static final String RACE_END_TIME = "RaceEndTime";
	private static final String RACE_TRACKING_START_TIME = "RaceTrackingStartTime";
	private static final String RACE_TRACKING_END_TIME = "RaceTrackingEndTime";
	private static final String RACE_DATA_SHEET = "RaceDataSheet";
	private static final String LIVE_DELAY_SECS = "LiveDelaySecs";
	private static final String LIVE_DELAY_SECS_EVENT = "LiveDelaySecsEvent";
	private static final String LIVE_DELAY_SECS_RACE = "LiveDelaySecsRace";
	private static final String RACE_STATUS = "RaceStatus";
	private static final String RACE_STATUSTIME = "RaceStatusTime";
	private static final String RACE_STATUSUPDATED_AT = "RaceStatusUpdatedAt";
	private static final String START_TYPE = "StartType";
	private static final String START_TIME_TYPE = "StartTimeType";
	private static final String INDIVIDUAL = "Individual";
	private static final String INITIALIZED = "Initialized";

	/**
	 * COMPETITOR_PREFIX is formatted with a 1-based index, and the other templates take that
	 * prefix, so competitor 3's name key is "Comp3name" and its route key is "Comp3RouteUUID".
	 */
	private static final String COMPETITOR_PREFIX = "Comp%1$d";
	private static final String COMPETITOR_UUID = "%1$suuid";
	private static final String COMPETITOR_NAME = "%1$sname";
	private static final String COMPETITOR_INITIALS = "%1$sinitials";
	private static final String COMPETITOR_NAME_SHORT = "%1$snameshort";
	private static final String COMPETITOR_DESCRIPTION = "%1$sdescription";
	private static final String COMPETITOR_CLASS_UUID = "%1$sClassUUID";
	private static final String COMPETITOR_COLOR = "%1$scolor";
	private static final String COMPETITOR_NATIONALITY = "%1$snationality";
	private static final String COMPETITOR_DATASHEET = "%1$sDataSheet";
	private static final String COMPETITOR_HANDICAP = "%1$shandicap";
	private static final String COMPETITOR_HANDICAP_DINSTANCE = "%1$shandicapDistance";
	private static final String COMPETITOR_FAVOURITE = "%1$sfavourite";
	private static final String COMPETITOR_NON_COMPETING = "%1$snoncompeting";
	private static final String RACE_OBJECT_DATASHEET = "%1$sRaceObjectDataSheet";
	private static final String RACE_OBJECT_STATUS = "%1$sStatus";
	private static final String RACE_OBJECT_STATUS_TIME = "%1$sStatusTime";
	private static final String RACE_OBJECT_STATUS_UPDATED_AT = "%1$sStatusUpdatedAt";
	private static final String RACE_OBJECT_ROUTE_UUID = "%1$sRouteUUID";

	private static final String RACE_OBJECT_START_TIME = "%1$sStartTime";

	private static final String PATH_SEPARATOR = "/";

	private static final String RACE_COURSE_AREA = "RaceCourseArea";

	/**
	 * CONTROL_POINT_PREFIX is formatted with a 1-based index, giving keys such as
	 * "ControlPoint2Mark1Lon"; P1_UUID and P2_UUID are not parameter keys but typed-property names
	 * read from the Control itself.
	 */
	private static final String CONTROL_POINT_PREFIX = "ControlPoint%1$d";
	private static final String MARK_1_LONGITUDE = "%1$sMark1Lon";
	private static final String MARK_1_LATITUDE = "%1$sMark1Lat";
	private static final String MARK_1_OFFSET = "%1$sMark1M";
	private static final String MARK_1_STATIC = "%1$sMark1Static";
	private static final String MARK_2_LONGITUDE = "%1$sMark2Lon";
	private static final String P1_UUID = "P1.UUID";
	private static final String MARK_2_LATITUDE = "%1$sMark2Lat";
	private static final String MARK_2_OFFSET = "%1$sMark2M";
	private static final String MARK_2_STATIC = "%1$sMark2Static";
	private static final String P2_UUID = "P2.UUID";
	private static final String OFFICIAL_RANK = "%1$sOfficialRank";
	private static final String OFFICIAL_FINISHTIME = "%1$sOfficialFinishTime";

	/**
	 * Value returned by getDefaultTimeOut; the methods here never apply it themselves, so callers
	 * pass it to the timeout overloads.
	 */
	private static final int DEFAULT_TIMEOUT = 60000;

	// The caches catalog their elements by UUID
	private final Map<UUID, Event> events = new HashMap<UUID, Event>();
	/**
	 * Each cache is read and written only inside a block synchronized on that same map, so each
	 * map is guarded by its own lock.
	 */
	private final Map<UUID, Race> races = new HashMap<UUID, Race>();
	private final Map<UUID, Competitor> competitors = new HashMap<UUID, Competitor>();
	private final Map<UUID, CompetitorClass> competitorClasses = new HashMap<UUID, CompetitorClass>();
	private final Map<UUID, ControlRoute> routes = new HashMap<UUID, ControlRoute>();
	private final Map<UUID, Team> teams = new HashMap<UUID, Team>();
	private final Map<UUID, RaceSerie> raceSeries = new HashMap<UUID, RaceSerie>();
	private final Map<UUID, Control> controls = new HashMap<UUID, Control>();

	public EventFactory() {
	}

	/**
	 * Loads the parameter set from the URI and hands it to createRace(IParameterSet), which does
	 * all validation and model building.
	 */
	public IRace createRace(URI parametersURI) throws CreateModelException {
		IParameterSet params = UtilLocator.createParamerSet(parametersURI);
		return createRace(params);
	}

	/**
	 * Same as the single-URI version, but the parameter set is created with the given timeout, so
	 * loading can end in a TimeOutException before any model is built.
	 */
	public IRace createRace(URI parametersURI, int timeOut) throws CreateModelException, TimeOutException {
		IParameterSet params = UtilLocator.createParamerSet(parametersURI, timeOut);
		return createRace(params);
	}

	public int getDefaultTimeOut() {
		return DEFAULT_TIMEOUT;
	}

	/**
	 * Loads parameters from the URI, then records the live and stored URIs in the set before the
	 * race is built.
	 */
	public IRace createRace(URI parametersURI, URI liveUri, URI storedUri) throws CreateModelException {
		IParameterSet params = UtilLocator.createParamerSet(parametersURI);
		return createRace(params, liveUri, storedUri);
	}

	/**
	 * Timeout variant of the three-URI overload; a TimeOutException comes from creating the
	 * parameter set, before the URIs are recorded.
	 */
	public IRace createRace(URI parametersURI, int timeout, URI liveUri, URI storedUri) throws CreateModelException,
			TimeOutException {
		IParameterSet params = UtilLocator.createParamerSet(parametersURI, timeout);
		return createRace(params, liveUri, storedUri);
	}

	@Override
	public IRace createRace(IParameterSet parameterSet, URI liveUri, URI storedUri) throws CreateModelException {
        // The URIs are written into the caller's parameter set as "live-uri" and "stored-uri", so
        // the set is modified; a null liveUri or storedUri throws NullPointerException here,
        // before any loading.
        parameterSet.setParameter("live-uri", liveUri.toString());
        parameterSet.setParameter("stored-uri", storedUri.toString());
		try {
			return createRace(parameterSet);
		} catch (CreateModelException e) {
			throw new CreateModelException(e);
		}
	}

	/**
	 * Clears the caches one after another, each under its own lock, so a concurrent reader may
	 * briefly see some caches emptied and others still filled; objects already handed out stay
	 * alive, but later loads create fresh instances instead of merging.
	 */
	public void deleteCache() {
		synchronized (events) { this.events.clear(); }
		synchronized (races) { this.races.clear(); }
		synchronized (competitors) { this.competitors.clear(); }
		synchronized (competitorClasses) { this.competitorClasses.clear(); }
		synchronized (routes) { this.routes.clear(); }
		synchronized (teams) { this.teams.clear(); }
		synchronized (raceSeries) { this.raceSeries.clear(); }
		synchronized (controls) { this.controls.clear(); }
	}

	/**
	 * Derives "url", "server" and "database" attachments from the parameters URI; a null URI adds
	 * nothing, and a URI that cannot become a URL is logged and adds nothing.
	 */
	private void addAttachments(IEvent event, URI parametersURI) {
		IAttachmentManager attachmentManager = ModelLocator.getAttachmentManager();
		if (parametersURI != null) {
			URL parametersURL;
			try {
				parametersURL = parametersURI.toURL();
			} catch (MalformedURLException e) {
				LOGGER.error("Error attaching attributes to the event", e);
				return;
			}
			IAttachmentKey attachmentKey = attachmentManager.newKey(IEvent.class, "url");
			event.setAttachment(attachmentKey, parametersURI);
			String[] URLParts = parametersURL.toExternalForm().split("/");
			StringBuilder serverURL = new StringBuilder();
			for (int i = 0; i < URLParts.length - 1; i++)
				serverURL.append(URLParts[i]).append("/");
			attachmentKey = attachmentManager.newKey(IEvent.class, "server");
			event.setAttachment(attachmentKey, serverURL.toString());
			String databaseName = null;
			// First choice for the database is the parent folder when it starts with "event_", as
			// "event_x" in the example above.
			if (URLParts.length >= 2) {
				String part = URLParts[URLParts.length - 2];
				if (part.startsWith("event_")) {
					databaseName = part;
				}
			}
			// Fallback: the file name "p_event_y-params.txt" is cut at "event_" to
			// "event_y-params.txt", then before the first "-" to "event_y". With no "-" after
			// "event_", no database attachment is set.
			if (databaseName == null) {
				String part = URLParts[URLParts.length - 1];
				int index = part.indexOf("event_");
				if (index >= 0) {
					part = part.substring(index);
					index = part.indexOf("-");
					if (index > 0) {
						databaseName = part.substring(0, index);
					}
				}
			}

			if (databaseName != null) {
				attachmentKey = attachmentManager.newKey(IEvent.class, "database");
				event.setAttachment(attachmentKey, databaseName);
			}
		}
	}

	/**
	 * Creates a fresh Race, failing if RaceID is missing, and fills it from the same set; the
	 * caller still has to pass it to addRace to merge it with any cached race.
	 */
	private Race readRaceInfo(IParameterSet parameterSet) throws RaceLoadingException {
		UUID raceId = parameterSet.getParameterUUID(RACE_ID);
		if (raceId == null) {
			throw new RaceLoadingException("The parameters file doesn't contains the RaceId field");
		}
		String raceName = parameterSet.getParameter(RACE_NAME);
		Race race = new Race(raceId, raceName, parameterSet);
		readRaceInfo(parameterSet, race);
		return race;
	}

	/**
	 * Sets only the fields whose keys are present, so absent keys leave the race's current values
	 * unchanged. A set that is null or not ready throws RaceLoadingException before anything is
	 * changed.
	 */
	void readRaceInfo(IParameterSet parameterSet, Race race) throws RaceLoadingException {
		if (parameterSet != null && parameterSet.isReady()) {
			if (parameterSet.isParameter(RACE_START_TIME)) {
				race.setStartTime(parameterSet.getParameterDateLong(RACE_START_TIME));
			}
			if (parameterSet.isParameter(RACE_END_TIME)) {
				race.setEndTime(parameterSet.getParameterDateLong(RACE_END_TIME));
			}
			if (parameterSet.isParameter(RACE_TRACKING_START_TIME)) {
				race.setTrackingStartTime(parameterSet.getParameterDateLong(RACE_TRACKING_START_TIME));
			}
			if (parameterSet.isParameter(RACE_TRACKING_END_TIME)) {
				race.setTrackingEndTime(parameterSet.getParameterDateLong(RACE_TRACKING_END_TIME));
			}
			if (parameterSet.isParameter(RACE_STATUS)) {
				race.setStatus(RaceStatusType.fromString(parameterSet.getParameter(RACE_STATUS)));
			}
			// Status-time fallback order: RaceStatusTime, then RaceStatusUpdatedAt, then
			// EventStartTime, which is read even when it is absent from the set.
			if (parameterSet.isParameter(RACE_STATUSTIME)) {
				race.setStatusTime(parameterSet.getParameterDateLong(RACE_STATUSTIME));
			}
			else if (parameterSet.isParameter(RACE_STATUSUPDATED_AT)) {
				race.setStatusTime(parameterSet.getParameterDateLong(RACE_STATUSUPDATED_AT));
			} else {
				race.setStatusTime(parameterSet.getParameterDateLong(EVENT_START_TIME));
			}
			if (parameterSet.isParameter(RACE_DATA_SHEET)) {
				race.setMetadata(parameterSet.getParameter(RACE_DATA_SHEET));
			}
			// When LiveDelaySecsEvent is present it wins and LiveDelaySecsRace may add a
			// race-level delay; LiveDelaySecs is used only when LiveDelaySecsEvent is absent, and
			// LiveDelaySecsRace is then ignored.
			if (parameterSet.isParameter(LIVE_DELAY_SECS_EVENT)) {
				race.setLiveDelay(parameterSet.getParameterInt(LIVE_DELAY_SECS_EVENT));
				if (parameterSet.isParameter(LIVE_DELAY_SECS_RACE)) {
					race.setLiveDelayRace(parameterSet.getParameterInt(LIVE_DELAY_SECS_RACE));
				}
			} else if (parameterSet.isParameter(LIVE_DELAY_SECS)) {
				race.setLiveDelay(parameterSet.getParameterInt(LIVE_DELAY_SECS));
			}

			if (parameterSet.isParameter(RACE_COURSE_AREA)) {
				race.setCourseArea(parameterSet.getParameter(RACE_COURSE_AREA));
			}

			String startType = null;
			String startTimeType = null;

			if (parameterSet.isParameter(START_TYPE)) {
				startType = parameterSet.getParameter(START_TYPE);
			}
			if (parameterSet.isParameter(START_TIME_TYPE)) {
				startTimeType = parameterSet.getParameter(START_TIME_TYPE);
			}
			// StartTimeType takes precedence over StartType. Otherwise StartType "Individual" maps
			// to Individual and any other value to RaceStart, for example "Mass" gives RaceStart;
			// with neither key the race keeps its type.
			if (startTimeType != null) {
				race.setStartTimeType(StartTimeType.getStartTime(startTimeType));
			}
			else if (startType != null) {
				if (startType.equals(INDIVIDUAL)) {
					race.setStartTimeType(StartTimeType.Individual);
				}
				else {
					race.setStartTimeType(StartTimeType.RaceStart);
				}
			}

			if (parameterSet.isParameter(INITIALIZED)) {
				// The true passed here is only the fallback for getParameterBoolean; the key's
				// presence was already checked.
				race.setInitialized(parameterSet.getParameterBoolean(INITIALIZED, true));
			}

		} else {
			throw new RaceLoadingException("It has not been possible to download the parameters file. Try again...");
		}

	}

	/**
	 * Reads Class1UUID, Class2UUID and so on until the first missing index, so numbering gaps end
	 * the scan; for example, Class1 and Class3 without Class2 reads only Class1.
	 */
	private void readCompetitorClasses(IParameterSet parameterSet, Event event) {
		int j = 1;
		String prefix = "Class" + j;
		while (parameterSet.isParameter(prefix + "UUID")) {
			UUID classUUID = parameterSet.getParameterUUID(prefix + "UUID");
			// A class without a name is logged and skipped, but the scan continues with the next
			// index.
			if (parameterSet.isParameter(prefix + "Name")) {
				String className = parameterSet.getParameter(prefix + "Name");
				CompetitorClass competitorClass = new CompetitorClass(classUUID, className, className);
				// The cached instance replaces the local one, so competitors that look up this
				// UUID later get the same object the event holds.
				competitorClass = addCompetitorClass(competitorClass);
				event.addCompetitorClass(competitorClass);
			}
			else {
				LOGGER.error("A class has to have a name");
			}
			j++;
			prefix = "Class" + j;
		}
	}

	/**
	 * Rebuilds the race's competitor list from scratch, so a reload replaces rather than appends;
	 * competitor classes and routes are looked up in the caches, so readCompetitorClasses and
	 * readControlRoute must already have run.
	 */
	private void readCompetitors(IParameterSet parameterSet, Event event, Race race) {
		race.removeAllCompetitors();
		int j = 1;
		String prefix = String.format(COMPETITOR_PREFIX, j);
		while (parameterSet.isParameter(String.format(COMPETITOR_UUID, prefix))) {
			UUID compUuid = parameterSet.getParameterUUID(String.format(COMPETITOR_UUID, prefix));
			String name = parameterSet.getParameter(String.format(COMPETITOR_NAME, prefix));
			Competitor comp = new Competitor(compUuid, null, name, null);
			// The short name comes from "initials", falling back to "nameshort" only when initials
			// is null; if both are missing the short name is set to null.
			String initials = parameterSet.getParameter(String.format(COMPETITOR_INITIALS, prefix));
			if (initials == null) {
				if (parameterSet.isParameter(String.format(COMPETITOR_NAME_SHORT, prefix))) {
					initials = parameterSet.getParameter(String.format(COMPETITOR_NAME_SHORT, prefix));
				}
			}
			comp.setShortName(initials);
			if (parameterSet.isParameter(String.format(COMPETITOR_DESCRIPTION, prefix))) {
				comp.setDescription(parameterSet.getParameter(String.format(COMPETITOR_DESCRIPTION, prefix)));
			}
			if (parameterSet.isParameter(String.format(COMPETITOR_CLASS_UUID, prefix))) {
				UUID classUUID = parameterSet.getParameterUUID(String.format(COMPETITOR_CLASS_UUID, prefix));
				// A class UUID that is not cached is ignored silently and the competitor keeps no
				// class.
				CompetitorClass compClass = getCompetitorClass(classUUID);
				if (compClass != null)
					comp.setCompetitorClass(compClass);
			}
			if (parameterSet.isParameter(String.format(COMPETITOR_COLOR, prefix))) {
				comp.setColor(parameterSet.getParameterColor(String.format(COMPETITOR_COLOR, prefix)));
			}
			if (parameterSet.isParameter(String.format(COMPETITOR_NATIONALITY, prefix))) {
				comp.setNationality(parameterSet.getParameter(String.format(COMPETITOR_NATIONALITY, prefix)));
			}
			if (parameterSet.isParameter(String.format(COMPETITOR_DATASHEET, prefix))) {
				comp.setMetadata(parameterSet.getParameter(String.format(COMPETITOR_DATASHEET, prefix)));
			}
			if (parameterSet.isParameter(String.format(COMPETITOR_HANDICAP, prefix))) {
				comp.setHandicapToT(parameterSet.getParameterFloat(String.format(COMPETITOR_HANDICAP, prefix)));
			}
			if (parameterSet.isParameter(String.format(COMPETITOR_HANDICAP_DINSTANCE, prefix))) {
				comp.setHandicapToD(parameterSet.getParameterFloat(String.format(COMPETITOR_HANDICAP_DINSTANCE, prefix)));
			}
			if (parameterSet.isParameter(String.format(COMPETITOR_FAVOURITE, prefix))) {
				comp.setFavourite(parameterSet.getParameterBoolean(String.format(COMPETITOR_FAVOURITE, prefix)));
			}
			if (parameterSet.isParameter(String.format(COMPETITOR_NON_COMPETING, prefix))) {
				comp.setNonCompeting(parameterSet.getParameterBoolean(String.format(COMPETITOR_NON_COMPETING, prefix)));
			}

			// The competitor is merged into the cache before race data is attached, so the
			// RaceCompetitor wraps the shared instance.
			comp = addCompetitor(comp);
			event.addCompetitor(comp);
			String datasheet = null;
			if (parameterSet.isParameter(String.format(RACE_OBJECT_DATASHEET, prefix))) {
				datasheet = parameterSet.getParameter(String.format(RACE_OBJECT_DATASHEET, prefix));
			}
			// Per-race defaults: status RACING, status time 0, and an update time taken from the
			// event start when StatusUpdatedAt is absent.
			RaceCompetitorStatusType status = RaceCompetitorStatusType.RACING;
			if (parameterSet.isParameter(String.format(RACE_OBJECT_STATUS, prefix))) {
				status = RaceCompetitorStatusType.fromString(parameterSet.getParameter(String.format(RACE_OBJECT_STATUS, prefix)));
			}
			long statusTime = 0;
			if (parameterSet.isParameter(String.format(RACE_OBJECT_STATUS_TIME, prefix))) {
				statusTime = parameterSet.getParameterDateLong(String.format(RACE_OBJECT_STATUS_TIME, prefix), 0);
			}
			long statusUpdatedAt = 0;
			if (parameterSet.isParameter(String.format(RACE_OBJECT_STATUS_UPDATED_AT, prefix))) {
				statusUpdatedAt = parameterSet.getParameterDateLong(String.format(RACE_OBJECT_STATUS_UPDATED_AT, prefix), 0);
			}
			else {
				statusUpdatedAt = event.getEventStartTime();
			}
			IRoute route = null;
			if (parameterSet.isParameter(String.format(RACE_OBJECT_ROUTE_UUID, prefix))) {
				UUID routeId = parameterSet.getParameterUUID(String.format(RACE_OBJECT_ROUTE_UUID, prefix));
				// An unknown route UUID yields null from the cache, so the race competitor is
				// created without a route.
				route = getRoute(routeId);
			}
			RaceCompetitor raceComp = new RaceCompetitor(comp, race, route, datasheet, statusUpdatedAt);
			raceComp.setStatus(status);
			raceComp.setStatusTime(statusTime);

			// Official rank and finish time are read with 0 passed as the default, so competitors
			// without them get 0.
			raceComp.setOfficialRank(parameterSet.getParameterInt(String.format(OFFICIAL_RANK, prefix), 0));
			raceComp.setOfficialFinishTime(parameterSet.getParameterDateLong(String.format(OFFICIAL_FINISHTIME, prefix), 0));

			if (parameterSet.isParameter(String.format(RACE_OBJECT_START_TIME, prefix))) {
				raceComp.setStartTime(parameterSet.getParameterDateLong(String.format(RACE_OBJECT_START_TIME, prefix)));
			}
			else {
				// Fall back to the race start time, then to the tracking start time
				if (race.getRaceStartTime() > 0L) {
					raceComp.setStartTime(race.getRaceStartTime());
				}
				else if (race.getTrackingStartTime() > 0L) {
					raceComp.setStartTime(race.getTrackingStartTime());
				}
			}
			race.addRaceCompetitor(raceComp);
			j++;
			prefix = String.format(COMPETITOR_PREFIX, j);
		}
	}

	/**
	 * Teams are read after competitors, because membership is applied by looking each member UUID
	 * up in the competitor cache; unknown members are skipped without logging.
	 */
	private void readTeams(IParameterSet parameterSet, Event event) {
		// Teams: Team<n>UUID, Team<n>name, Team<n>Comp<m>UUID ...
		int j = 1;
		String prefix = "Team" + j;
		while (parameterSet.isParameter(prefix + "UUID")) {
			UUID uuid = parameterSet.getParameterUUID(prefix + "UUID");
			// The team name defaults to the UUID text when the name key is absent.
			String name = uuid.toString();
			if (parameterSet.isParameter(prefix + "name")) {
				name = parameterSet.getParameter(prefix + "name");
			}
			Team team = new Team(uuid, name);
			team = addTeam(team);
			event.addTeam(team);
			int i = 1;
			String comPrefix = prefix + "Comp" + i;
			while (parameterSet.isParameter(comPrefix + "UUID")) {
				if (parameterSet.isParameter(comPrefix + "UUID")) {
					UUID cuuid = parameterSet.getParameterUUID(comPrefix + "UUID");
					Competitor c = getCompetitor(cuuid);
					if (c != null) {
						c.setTeam(team);
					}
				}
				i++;
				comPrefix = prefix + "Comp" + i;
			}
			j++;
			prefix = "Team" + j;
		}
	}

	/**
	 * Reads Route1UUID, Route2UUID and so on; each route lists controls as
	 * Route<i>ControlPoint<j>UUID in order, and these must already be cached by readControls.
	 */
	private void readControlRoute(IParameterSet parameterSet, Event event, Race race) {

		int i = 1;
		String prefix = "Route" + i;
		while (parameterSet.isParameter(prefix + "UUID")) {
			UUID routeId = parameterSet.getParameterUUID(prefix + "UUID");
			String routeName = parameterSet.getParameter(prefix + "Description");
			ControlRoute route = new ControlRoute(routeId, routeName);
			// Length falls back to 0 when absent.
			route.setLength(parameterSet.getParameterLong(prefix + "Length", 0L));
			if (parameterSet.isParameter(prefix + "DataSheet")) {
				route.setMetadata(parameterSet.getParameter(prefix + "DataSheet"));
			}
			int j = 1;
			String prefixControl = prefix + "ControlPoint" + j;
			while (parameterSet.isParameter(prefixControl + "UUID")) {
				UUID id = parameterSet.getParameterUUID(prefixControl + "UUID");
				Control control = getControl(id);
				// A reference to an uncached control is logged and left out, so the route keeps
				// the remaining controls in their original order.
				if (control == null) {
					LOGGER.error("The route has a not existing control: " + id);
				}
				else {
					route.addControl(control);
				}
				j++;
				prefixControl = prefix + "ControlPoint" + j;
			}

			// The merged cached route, not the local one, is added to both the event and the race,
			// so a reload updates the objects they already hold.
			route = addRoute(route);
			event.addRoute(route);
			race.addRoute(route);

			i++;
			prefix = "Route" + i;
		}
	}

	/**
	 * Loads path routes from the URL under PathRouteFile through the path-route factory and merges
	 * each into the route cache; unlike control routes they are added to the event only, not to
	 * the race.
	 */
	private void readPathRoute(IParameterSet parameterSet, Event event) {
		if(parameterSet.isParameter("PathRouteFile")){
			URL pathRouteUrl = parameterSet.getParameterURL("PathRouteFile");
			IPathRouteFactory pathRouteFactory=ModelLocator.getPathRouteFactory();
			List<IPathRoute> createdRoutes = pathRouteFactory.createPathRoute(pathRouteUrl);
			for(IPathRoute pathRoute: createdRoutes){
				IPathRoute newRoute=mergeRoute(pathRoute);
				event.addRoute(newRoute);
			}
		}
	}

	/**
	 * Reads ControlPoint1, ControlPoint2 and so on until the first missing UUID key, building one
	 * Control per index with one mark point, or two when HasTwoPoints is set.
	 */
	private void readControls(IParameterSet parameterSet, Event event) {
		int j = 1;
		String prefix = String.format(CONTROL_POINT_PREFIX, j);
		while (parameterSet.isParameter(prefix + "UUID")) {
			String name;
			if (parameterSet.isParameter(prefix + "Name")) {
				name = parameterSet.getParameter(prefix + "Name");
			}
			else {
				// A missing name becomes "M1", and a missing short name is the first two
				// characters of the name, for example "Alpha" gives "Al" and "X" stays "X".
				name = "M1";
			}

			UUID id = parameterSet.getParameterUUID(prefix + "UUID");
			String shortName = parameterSet.getParameter(prefix + "ShortName");
			if (shortName == null) {
				shortName = name.substring(0, Math.min(2, name.length()));
			}
			boolean hasTwoPoints = false;
			if (parameterSet.isParameter(prefix + "HasTwoPoints")) {
				// Any HasTwoPoints value other than exactly "0" counts as true, for example "1",
				// "yes" or "false".
				if (!parameterSet.getParameter(prefix + "HasTwoPoints").equals("0")) {
					hasTwoPoints = true;
				}
			}

			Control control = new Control(id, name, shortName);
			control.setMapName(parameterSet.getParameter(prefix + "MapName", null));
			String courseAreaParameter = String.format("%1$sCourseArea", prefix);
			if(parameterSet.isParameter(courseAreaParameter)){
				control.setCourseArea(parameterSet.getParameter(courseAreaParameter));
			}
			if (parameterSet.isParameter(prefix + "DataSheet")) {
				control.setMetadata(parameterSet.getParameter(prefix + "DataSheet"));
			}
			
			ControlPoint controlPoint = new ControlPoint();
			
			// Missing mark coordinates are stored as Double.MAX_VALUE, and the offset is set only
			// when its key exists.
			controlPoint.setLon(parameterSet.getParameterDouble(String.format(MARK_1_LONGITUDE, prefix), Double.MAX_VALUE));
			controlPoint.setLat(parameterSet.getParameterDouble(String.format(MARK_1_LATITUDE, prefix), Double.MAX_VALUE));
			String mark1OffsetKey = String.format(MARK_1_OFFSET, prefix);
			if(parameterSet.isParameter(mark1OffsetKey)){
				controlPoint.setM(parameterSet.getParameterDouble(mark1OffsetKey));
			}
			controlPoint.setIsStatic(parameterSet.getParameterBoolean(String.format(MARK_1_STATIC, prefix), Boolean.FALSE));
			// Each mark point's timestamp is the event start time, not a time of its own.
			controlPoint.setTimeStamp(parameterSet.getParameterDateLong(EVENT_START_TIME));

			// With two points, each point's id comes from the control's typed properties P1.UUID
			// or P2.UUID; if that property is absent the id is not set here. A single-point
			// control gives its point the control's own id.
			if (hasTwoPoints) {
				String uuid = control.getTypedProperty(P1_UUID);
				if (uuid != null) {
					controlPoint.setId(UUID.fromString(uuid));
				}
			} else {
				controlPoint.setId(control.getId());
			}
			control.addControlPoint(controlPoint);
			if (hasTwoPoints) {

				controlPoint = new ControlPoint();
				controlPoint.setLon(parameterSet.getParameterDouble(String.format(MARK_2_LONGITUDE, prefix), Double.MAX_VALUE));
				controlPoint.setLat(parameterSet.getParameterDouble(String.format(MARK_2_LATITUDE, prefix), Double.MAX_VALUE));
				String mark2OffsetKey = String.format(MARK_2_OFFSET, prefix);
				if(parameterSet.isParameter(mark2OffsetKey)){
					controlPoint.setM(parameterSet.getParameterDouble(mark2OffsetKey));
				}
				controlPoint.setIsStatic(parameterSet.getParameterBoolean(String.format(MARK_2_STATIC, prefix), Boolean.FALSE));
				controlPoint.setTimeStamp(parameterSet.getParameterDateLong(EVENT_START_TIME));


				String uuid = control.getTypedProperty(P2_UUID);
				if (uuid != null) {
					controlPoint.setId(UUID.fromString(uuid));
				}
				control.addControlPoint(controlPoint);
			}
			

			// Merged into the control cache before it is added to the event, so routes read
			// afterwards resolve to this shared instance.
			control = addControl(control);
			event.addControl(control);
			j++;
			prefix = String.format(CONTROL_POINT_PREFIX, j);
		}
	}

	/**
	 * Creates a race model from a parameter set.
	 */
	@Override
	public IRace createRace(IParameterSet parameterSet) throws CreateModelException {
		// Loading failures of type RaceLoadingException are rethrown as CreateModelException;
		// attachments are set only after the whole model has been read successfully.
		IRace race;
		try {
			race = doCreateRace(parameterSet);
		} catch (RaceLoadingException e) {
			throw new CreateModelException(e);
		}
		addAttachments(race.getEvent(), parameterSet);
		return race;
	}
	
	/**
	 * Sets server and database attachments from "filebase", then, if the set has URIs, derives
	 * attachments from the first one; those are set after the filebase values.
	 */
	private void addAttachments(IEvent event, IParameterSet parameterSet){
		IAttachmentManager attachmentManager = ModelLocator.getAttachmentManager();

		if (parameterSet.isParameter("filebase")) {
			IAttachmentKey attachmentKey = attachmentManager.newKey(IEvent.class, "server");
			event.setAttachment(attachmentKey, parameterSet.getParameter("filebase") + "/");
			attachmentKey = attachmentManager.newKey(IEvent.class, "database");
			// Example: filebase "/data/events/event_42" gives server "/data/events/event_42/" and
			// database "event_42".
			String[] parts = parameterSet.getParameter("filebase").split("/");
			event.setAttachment(attachmentKey, parts[parts.length - 1]);
		}
		
		if (!parameterSet.getURIs().isEmpty()) {
			addAttachments(event, parameterSet.getURIs().get(0));
		}
	}

	/**
	 * Validates the set, merges the Event and Race into the caches, then fills the cached race in
	 * place; on a repeat load the returned race is the instance cached earlier.
	 */
	private IRace doCreateRace(IParameterSet parameterSet) throws RaceLoadingException {
		if (!parameterSet.isReady()) {
			throw new RaceLoadingException("It has not been possible to download the parameters file. Try again...");
		}
		UUID eventId = parameterSet.getParameterUUID(EVENT_ID);
		if (eventId == null) {
			throw new RaceLoadingException("The parameters file doesn't contains the EventId field");
		}
		String eventName = parameterSet.getParameter(EVENT_NAME);
		// EventType defaults to SAILING, and both event times default to 0 when absent.
		EventType eventType = EventType.SAILING;
		if (parameterSet.isParameter(EVENT_TYPE)) {
			eventType = EventType.getEventTypeByUUID(parameterSet.getParameter(EVENT_TYPE));
		}
		long eventStartTime = parameterSet.getParameterDateLong(EVENT_START_TIME, 0);
		long eventEndTime = parameterSet.getParameterDateLong(EVENT_END_TIME, 0);

		Event event = addEvent(new Event(eventId, eventName, eventType, eventStartTime, eventEndTime, parameterSet));
		String webURL = parameterSet.getParameter(WEB_URL);
		// An invalid WebURL is logged and skipped; loading continues without it.
		if (webURL != null && !webURL.isEmpty()) {
			try {
				event.setWebURL(new URL(webURL));
			} catch (MalformedURLException e) {
				LOGGER.error("Impossible to add the web URL");
			}
		}

		// readRaceInfo builds a new Race, and addRace may return the older cached one, so all
		// further parameters are applied to whichever instance the cache keeps.
		Race race = addRace(readRaceInfo(parameterSet));
		readParameters(parameterSet, event, race);
		if (parameterSet.getURIs() != null && !parameterSet.getURIs().isEmpty()) {
			race.setParamsURI(parameterSet.getURIs().get(0));
		}
		return race;
	}

	/**
	 * The order is required: series before the race-series lookup, controls before routes, routes
	 * and classes before competitors, and competitors before teams, because each step resolves
	 * UUIDs through caches filled by the earlier ones.
	 */
	void readParameters(IParameterSet parameterSet, Event event, Race race) {
		race.setEvent(event);
		readRaceSeries(parameterSet, event);
		if (parameterSet.isParameter("RaceSerie")) {
			// An unknown RaceSerie UUID sets a null series on the race.
			race.setRaceSerie(getRaceSerie(parameterSet.getParameterUUID("RaceSerie")));
		}
		readControls(parameterSet, event);
		readControlRoute(parameterSet, event, race);
		readPathRoute(parameterSet, event);
		readCompetitorClasses(parameterSet, event);
		readCompetitors(parameterSet, event, race);
		readTeams(parameterSet, event);
	}

	/**
	 * Reads RaceSerie1UUID, RaceSerie2UUID and so on until the first missing index; the name may
	 * be null when its key is absent.
	 */
	private void readRaceSeries(IParameterSet parameterSet, Event event) {
		int i = 1;
		String parameter = "RaceSerie" + i + "UUID";
		while (parameterSet.isParameter(parameter)) {
			UUID id = parameterSet.getParameterUUID(parameter);
			String name = parameterSet.getParameter("RaceSerie" + i + "Name");
			RaceSerie raceSerie = addRaceSerie(new RaceSerie(id, name));
			event.addRaceSerie(raceSerie);
			i++;
			parameter = "RaceSerie" + i + "UUID";
		}
	}

	/**
	 * Reads one event with its races from JSON; unlike createEvents, the result is returned as the
	 * reader built it, without being merged into the event cache.
	 */
	@Override
	public IEvent createEvent(URI jsonWithRaces) throws CreateModelException {
		JSONRacesReader jsonRacesReader = new JSONRacesReader(jsonWithRaces);
		try {
			jsonRacesReader.refresh();
			return jsonRacesReader.getEvent();
		} catch (NotExistJSONException e) {
			LOGGER.debug("Element do not exists in JSON", e);
			throw new CreateModelException(e);
		} catch (ReadingJSONException e) {
			LOGGER.debug("Error reading JSON", e);
			throw new CreateModelException(e);
		}
	}

	/**
	 * Each event read from JSON is merged into the cache, so the list holds cached instances and a
	 * known UUID returns the existing object updated from the new one.
	 */
	@Override
	public List<IEvent> createEvents(URI jsonWithEvents) throws CreateModelException {
		try {
			JSONEventsReader jsonEventsReader = new JSONEventsReader(jsonWithEvents);
			jsonEventsReader.refresh();
			List<IEvent> loadedEvents = jsonEventsReader.getEvents();
			List<IEvent> newEvents = new ArrayList<IEvent>();
			for (IEvent event : loadedEvents) {
				newEvents.add(addEvent(event));
			}
			return newEvents;
		} catch (NotExistJSONException e) {
			LOGGER.debug("Element do not exists in JSON", e);
			throw new CreateModelException(e);
		} catch (ReadingJSONException e) {
			LOGGER.debug("Error reading JSON", e);
			throw new CreateModelException(e);
		}
	}

	/**
	 * Same merge as createEvents, but the events come from a clubs JSON document.
	 */
	@Override
	public List<IEvent> createEventsForClubs(URI jsonWithClubs) throws CreateModelException {
		try {
			JSONClubsReader jsonClubsReader = new JSONClubsReader(jsonWithClubs);
			jsonClubsReader.refresh();
			List<IEvent> loadedEvents = jsonClubsReader.getEvents();
			List<IEvent> newEvents = new ArrayList<IEvent>();
			for (IEvent event : loadedEvents) {
				newEvents.add(addEvent(event));
			}
			return newEvents;
		} catch (NotExistJSONException e) {
			LOGGER.debug("Element do not exists in JSON", e);
			throw new CreateModelException(e);
		} catch (ReadingJSONException e) {
			LOGGER.debug("Error reading JSON", e);
			throw new CreateModelException(e);
		}
	}

	/**
	 * Public entry that builds an Event from explicit fields and merges it into the cache,
	 * returning the instance that stays cached.
	 */
	public Event addEvent(UUID eventId, String eventName, EventType eventType, URI racesURI, String database, Date startTime, Date endTime) {
		return addEvent(new Event(eventId, racesURI, eventName, eventType, database, startTime, endTime));
	}

	/**
	 * When the UUID is already known, the new event is passed to copy on the cached one and the
	 * cached one is returned, so references held elsewhere stay valid; an IEvent that is not an
	 * Event fails the cast with ClassCastException.
	 */
	private Event addEvent(IEvent event) {
		synchronized (events) {
			if (events.containsKey(event.getId())) {
				Event oldEvent = events.get(event.getId());
				oldEvent.copy((Event) event);
				return oldEvent;
			}
			events.put(event.getId(), (Event) event);
			return (Event) event;
		}
	}

	/**
	 * Public entry that builds a Race from explicit fields and merges it through the same path as
	 * parsed races.
	 */
	public Race addRace(String uuid, String name, boolean initialized, Date trackingStartTime, Date trackingEndTime, Date raceStartTime, Date expectedRaceStartDate, RaceVisibilityType visibility, URI parametersURI) {
		return addRace(new Race(uuid, name, initialized, trackingStartTime, trackingEndTime, raceStartTime, expectedRaceStartDate, visibility, parametersURI));
	}

	/**
	 * Same merge rule as addEvent: a known UUID keeps the cached race and copies from the new one.
	 */
	private Race addRace(IRace race) {
		synchronized (races) {
			if (races.containsKey(race.getId())) {
				Race oldRace = races.get(race.getId());
				oldRace.copy((Race) race);
				return oldRace;
			}
			races.put(race.getId(), (Race) race);
			return (Race) race;

		}
	}

	/**
	 * Returns null for an unknown id; the lock is held only for the map read.
	 */
	private Race getRace(UUID raceId) {
		Race race;
		synchronized (races) {
			race = races.get(raceId);
		}
		return race;
	}

	/**
	 * Merges by competitor UUID the same way, so a competitor in several races is one shared
	 * object.
	 */
	private Competitor addCompetitor(ICompetitor competitor) {
		synchronized (competitors) {
			if (competitors.containsKey(competitor.getId())) {
				Competitor oldCompetitor = competitors.get(competitor.getId());
				oldCompetitor.copy((Competitor) competitor);
				return oldCompetitor;
			}
			competitors.put(competitor.getId(), (Competitor) competitor);
			return (Competitor) competitor;
		}
	}

	private Competitor getCompetitor(UUID competitorId) {
		Competitor competitor;
		synchronized (competitors) {
			competitor = competitors.get(competitorId);
		}
		return competitor;
	}

	/**
	 * Merges by control UUID; readControlRoute relies on this cache, through getControl, to
	 * resolve route control references.
	 */
	private Control addControl(IControl control) {
		synchronized (controls) {
			if (controls.containsKey(control.getId())) {
				Control oldControl = controls.get(control.getId());
				oldControl.copy((Control) control);
				return oldControl;
			}
			controls.put(control.getId(), (Control) control);
			return (Control) control;
		}
	}

	private Control getControl(UUID controlId) {
		Control control;
		synchronized (controls) {
			control = controls.get(controlId);
		}
		return control;
	}

	/**
	 * Merges by class UUID; readCompetitors resolves competitor class references through
	 * getCompetitorClass.
	 */
	private CompetitorClass addCompetitorClass(ICompetitorClass competitorClass) {
		synchronized (competitorClasses) {
			if (competitorClasses.containsKey(competitorClass.getId())) {
				CompetitorClass oldCompetitorClass = competitorClasses.get(competitorClass.getId());
				oldCompetitorClass.copy((CompetitorClass) competitorClass);
				return oldCompetitorClass;
			}
			competitorClasses.put(competitorClass.getId(), (CompetitorClass) competitorClass);
			return (CompetitorClass) competitorClass;
		}
	}

	private CompetitorClass getCompetitorClass(UUID classId) {
		CompetitorClass cc;
		synchronized (competitorClasses) {
			cc = competitorClasses.get(classId);
		}
		return cc;
	}

	/**
	 * Holds both control routes and path routes in one map keyed by UUID, so the two kinds share
	 * identifiers.
	 */
	private ControlRoute addRoute(IRoute controlRoute) {
		synchronized (routes) {
			if (routes.containsKey(controlRoute.getId())) {
				ControlRoute oldControlRoute = routes.get(controlRoute.getId());
				oldControlRoute.copy((ControlRoute) controlRoute);
				return oldControlRoute;
			}
			routes.put(controlRoute.getId(), (ControlRoute) controlRoute);
			return (ControlRoute) controlRoute;
		}
	}

	private ControlRoute getRoute(UUID routeId) {
		ControlRoute route;
		synchronized (routes) {
			route = routes.get(routeId);
		}
		return route;
	}
	
	/**
	 * For a known UUID only the segments of the cached route are replaced and other route data is
	 * kept; a new path route is stored as it is, cast to ControlRoute.
	 */
	private ControlRoute mergeRoute(IPathRoute pathRoute) {
		synchronized (routes) {
			if (routes.containsKey(pathRoute.getId())) {
				ControlRoute oldControlRoute = routes.get(pathRoute.getId());
				oldControlRoute.setSegments(pathRoute.getSegments());
				return oldControlRoute;
			}
			routes.put(pathRoute.getId(), (ControlRoute) pathRoute);
			return (ControlRoute) pathRoute;
		}
	}

	/**
	 * Merges race series by UUID; readParameters resolves the race's series through getRaceSerie
	 * after readRaceSeries has filled this cache.
	 */
	private RaceSerie addRaceSerie(IRaceSerie raceSerie) {
		synchronized (raceSeries) {
			if (raceSeries.containsKey(raceSerie.getId())) {
				RaceSerie oldRaceSerie = raceSeries.get(raceSerie.getId());
				oldRaceSerie.copy((RaceSerie) raceSerie);
				return oldRaceSerie;
			}
			raceSeries.put(raceSerie.getId(), (RaceSerie) raceSerie);
			return (RaceSerie) raceSerie;
		}
	}

	private RaceSerie getRaceSerie(UUID raceSerieId) {
		RaceSerie serie;
		synchronized (raceSeries) {
			serie = raceSeries.get(raceSerieId);
		}
		return serie;
	}

	/**
	 * Merges teams by UUID; readTeams then assigns competitors to the returned cached team.
	 */
	private Team addTeam(ITeam team) {
		synchronized (teams) {
			if (teams.containsKey(team.getId())) {
				Team oldTeam = teams.get(team.getId());
				oldTeam.copy((Team) team);
				return oldTeam;
			}
			teams.put(team.getId(), (Team) team);
			return (Team) team;
		}
	}

	/**
	 * Returns null for an unknown id; the lock is held only for the map read.
	 */
	private Team getTeam(UUID teamId) {
		Team team;
		synchronized (teams) {
			team = teams.get(teamId);
		}
		return team;
	}
}
