package com.gallato.dataflow.lib.api.data;

/**
 * Each data type code carries a category flag in bits 4 to 7 (0x10 sequence time, 0x20 latest,
 * 0x30 online) ORed with an index in the low nibble, so COMPETITORPOSITIONRAW is 0x12.
 */
public class DataTypes {

	// inline data provider with stored data
	public static final long PROTOCOLSTOREDDATAPROVIDERTCP = 1;

	/* Flag definitions */
	private static final int SEQUENCETIMEFLAG = 0x10;
	private static final int LATESTFLAG = 0x20;
	/**
	 * ONLINEFLAG holds both the 0x10 and 0x20 bits. The category tests therefore compare the whole
	 * masked nibble for equality. A single bit test would also count online types as sequence and
	 * latest types.
	 */
	private static final int ONLINEFLAG = 0x30;
	/**
	 * Keeps only bits 4 to 7. The low nibble leaves room for indexes 0x1 to 0xF in each category.
	 */
	private static final int FLAGMASK = 0xF0;

	/**
	 * Datatypes. These need to be known both by dataflow and GMS.
	 */
	
	//** The following three types MUST be unique per data type. */
	/** A combination of time and a byte array. */
	public static final int SEQUENCETIMEBYTES = SEQUENCETIMEFLAG | 0x1;
	/** Raw competitor position (i.e. no snapping to the competitor path). */
	public static final int COMPETITORPOSITIONRAW = SEQUENCETIMEFLAG | 0x2;
	/** Competitor position snapped to the calculated competitor path. */
	public static final int COMPETITORPOSITIONSNAPPED = SEQUENCETIMEFLAG | 0x3;
	/** Control point position. TODO Define what this means! */
	public static final int CONTROLPOSITION = SEQUENCETIMEFLAG | 0x4;
	/** A combination of time and a message string. */
	public static final int SEQUENCEMESSAGE = SEQUENCETIMEFLAG | 0x5;
	/** A combination of time, controlpoint reference, offset and a byte array. */
	public static final int COMPETITORPOSITIONOFFSET = SEQUENCETIMEFLAG | 0x6;
	/** Competitor sensor data */
	public static final int COMPETITOR_SENSOR_DATA = SEQUENCETIMEFLAG | 0x7;
	/** Control point sensor data */
	public static final int CONTROL_SENSOR_DATA = SEQUENCETIMEFLAG | 0x8;

	
	/** A byte array, replaces existing data for the same competitor. */
	public static final int LATESTBYTES = LATESTFLAG | 0x1;
	/** List of controlpoints passed by a competitor. */
	public static final int CONTROLSPASSED = LATESTFLAG | 0x2;
	/** All control points on a course. TODO Define what this means! */
	public static final int ROUTE = LATESTFLAG | 0x3;
	/** Start time, stop time. This is an event based datatype. */
	public static final int STARTSTOPTIMES = LATESTFLAG | 0x4;
	/** A message string, replaces existing data for the same competitor. */
	public static final int LATESTMESSAGE = LATESTFLAG | 0x5;

	
	// not race or event based
	/** A byte array */
	public static final int ONLINEBYTES = ONLINEFLAG | 0x1;
	/** A message string */
	public static final int ONLINEMESSAGE = ONLINEFLAG | 0x2;

	/**
	 * Event data types that are passed TO dataflow. The data "belongs" to
	 * DATAFLOWTYPE_EVENT, but is not sent to the clients, since the same data is
	 * available via DATATYPE_STARTSTOPTIMES.
	 * 
	 * TODO will not make much sense, since event types are now just those types
	 * which start with "DataFlowType". REMOVE THIS WHEN GMS implements latest
	 * type!!
	 */
	public static final int[] EVENTLATESTTYPES = {
				STARTSTOPTIMES,
				LATESTMESSAGE,
	};

	/**
	 * Both entries carry SEQUENCETIMEFLAG, so isSequenceTimeType is true for each of them.
	 */
	public static final int[] EVENTSEQUENCETYPES = {
				CONTROLPOSITION,
				SEQUENCEMESSAGE
	};														

	/**
	 * Race data types that are passed TO dataflow. The data "belongs" to
	 * DATAFLOWTYPE_RACE, but is not sent to the clients, since the same data is
	 * available via DATATYPE_CONTROLSPASSED and DATATYPE_ROUTE.
	 * 
	 * TODO will not make much sense, since race types are now just those types
	 * which start with "DataFlowType". REMOVE THIS WHEN GMS implements latest
	 * type!!
	 */
	public static final int[] RACELATESTTYPES = {
				STARTSTOPTIMES,
				CONTROLSPASSED,
				ROUTE,
				LATESTMESSAGE,
	};

	/**
	 * Every entry is a sequence time type, from 0x12 to 0x17.
	 */
	public static final int[] RACESEQUENCETYPES = {
				COMPETITORPOSITIONRAW,
				COMPETITORPOSITIONSNAPPED,
				COMPETITOR_SENSOR_DATA,
				SEQUENCEMESSAGE
	};

	
	// Type < 100 will never be sent out to any Client but just to DataServer !
	public static final int SEQUENCE_INFO = 0x64;
	/**
	 * Together with SEQUENCE_INFO these run from 0x64 to 0x69, which is 100 to 105 in decimal.
	 * Their flag nibble is 0x60, so none of the three category tests match them.
	 */
	public static final int CONNECTION_STATUS = 0x65;
	public static final int END_STORED_DATA = 0x66;
	public static final int LAST_SEQUENCE_NUMBER = 0x67;
	public static final int SERVERTIME = 0x68;
	public static final int PROGRESS = 0x69;
	
	
	/* GMS specific types */

	//
	// Mind: Messages > 40 and < 70 will be coming from GMS to DS directly !!!
	// !!!
	/** Event data changed (start/stop time, name, id,...) */
	public static final int GMS_EVENT_MESSAGE = 0;

	/**
	 * Simple message, usually server has computed something asynchronously and
	 * the result was stored in the DB.
	 */
	public static final int GMS_RACE_MESSAGE = 1;

	/** Event parameters changed (start/stop time, name, id,...) */
	public static final int GMS_EVENTPARAMETER_MESSAGE = 2;
	
	// These are NOT sent to clients, since they will result to getRaceMessage
	// being sent to the clients with the actual (raw message).
	public static final int GMS_RACE_UPDATED = 10;
	public static final int GMS_RACE_ADDED = 11;
	public static final int GMS_RACE_REMOVED = 12;
	public static final int GMS_RACE_RELOADED = 13;
	public static final int GMS_RACE_ABANDONED = 14; // GMS
	public static final int GMS_COURSE_UPDATED = 15; // GMS
	public static final int GMS_COURSE_METADATA_UPDATED = 16; // GMS
	public static final int GMS_RACE_DATASOURCE_UPDATED = 17; // GMS
	public static final int GMS_RACE_INITIALIZED = 18; // GMS
	// Dont send the race competitors, since this will result to getRaceMessage
	// being sent to the clients with the actual (raw message)

	public static final int GMS_COMPETITOR_UPDATED = 20; // GMS
	public static final int GMS_COMPETITOR_ADDED = 21; // GMS
	public static final int GMS_COMPETITOR_REMOVED = 22; // GMS
	// Since the coursegeometry is interpreted by the client based on the route
	// datatype, the change notifications of the route need to be sent to the
	// client as well.
	public static final int GMS_CONTROL_UPDATED = 30; // GMS
	public static final int GMS_CONTROL_ADDED = 31; // GMS
	public static final int GMS_CONTROL_REMOVED = 32; // GMS

	/**
	 * Of this block, 41 and 50 to 60 lie inside the "more than 40 and less than 70" range noted
	 * above. 40 does not.
	 */
	public static final int GMS_RACECOMPETITOR_ADDED = 40; // GMS
	public static final int GMS_RACECOMPETITOR_REMOVED = 41; // GMS
	public static final int GMS_SYSTEM_RECALCULATION_DONE = 50; // GMS
	public static final int GMS_RELIABLE_EVENT_CHANGED = 51; // GMS
	public static final int GMS_RELIABLE_RACE_CHANGED = 52; // GMS
	public static final int GMS_REMOVE_CONTROLPASSINGS = 53; // GMS
	public static final int GMS_NEW_TRACKER_CONFIGURATION = 54; // GMS
	public static final int GMS_REMOVE_OFFSET_POSITIONS = 55; // GMS
	public static final int GMS_RACECOMPETITOR_UPDATED = 56; // GMS
	public static final int GMS_EVENT_UPDATED = 57; // GMS
	public static final int GMS_CONTROL_PASSINGS_UPDATED = 58; // GMS
	public static final int GMS_POSITIONS_UPDATED = 59; // GMS
	public static final int GMS_DATASERVER_CACHE_CLEAN = 60; // GMS

	// UMO specific DataTypes
	/** Reply message from Tracking Device on TRACCAR_TD_CONFIGURATION message */
	public static final int GMS_TRACKINGDEVICE_CONFIGURATION = 100; // GMS
	/**
	 * Reply message from Tracking Device on TRACCAR_TD_REQUESTINFO message
	 */
	public static final int GMS_TRACKINGDEVICE_INFO = 101; // GMS
	/** Save Our Soul distress message from Tracking Device */
	public static final int GMS_TRACKINGDEVICE_SOS = 102; // GMS
	/**
	 * Reply message from Tracking Device on TRACCAR_TD_CONFIGURATION message
	 */
	public static final int GMS_TRACKINGDEVICE_CONFIGURATION_FAILED = 103; // GMS
	public static final int GMS_TRACKINGDEVICE_CHARGING = 104; // GMS
	/** Registration of phone for push notification service */
	public static final int GMS_REGISTER_PHONE = 105; // GMS
	/** Mark passing message from sensor data stream */
	public static final int GMS_NOTIFY_MARKPASSING = 106; // GMS

	/**
	 * Maps a type code to its display name. Any code without a case gives "Unknown (" plus
	 * lowercase hex with no 0x prefix. For example 0x64 gives "Unknown (64)" and -1 gives "Unknown
	 * (ffffffff)".
	 */
	public static String dataTypeToString(final int dataType) {
		switch (dataType) {
		// Putting default first does not change matching. It only runs when no case below matches.
		default:
			return "Unknown (" + Integer.toHexString(dataType) + ")";
		case SEQUENCETIMEBYTES: return "SequenceTimeBytes";
		case COMPETITORPOSITIONRAW: return "CompetitorPositionRaw";
		case COMPETITORPOSITIONSNAPPED: return "CompetitorPositionSnapped";
		case CONTROLPOSITION: return "ControlPointPosition";
		case SEQUENCEMESSAGE: return "SequenceMessage";
		case COMPETITOR_SENSOR_DATA: return "CompetitorSensorData";
		case CONTROL_SENSOR_DATA: return "ControlPointSensorData";
		case LATESTBYTES: return "LatestBytes";
		case CONTROLSPASSED: return "ControlsPassed";
		case ROUTE: return "Route";
		case STARTSTOPTIMES: return "StartStopTimes";
		case LATESTMESSAGE: return "LatestMessage";
		case ONLINEMESSAGE: return "OnlineMessage";
		}
	}

	// TODO fix flag handling? instead of bit mask, how about just 1 to 5?
	public static boolean isSequenceTimeType(int dataType) {
		// Ignores the low nibble and every bit above bit 7. For example 0x17 & 0xF0 = 0x10, and
		// 0x111 also passes.
		return (dataType & FLAGMASK) == SEQUENCETIMEFLAG;
	}

	public static boolean isLatestType(int dataType) {
		// For example LATESTMESSAGE 0x25 & 0xF0 = 0x20.
		return (dataType & FLAGMASK) == LATESTFLAG;
	}

	/**
	 * For example ONLINEMESSAGE 0x32 & 0xF0 = 0x30, which neither of the two tests above accepts.
	 */
	public static boolean isOnlineType(int dataType) {
		return (dataType & FLAGMASK) == ONLINEFLAG;
	}
	
}
