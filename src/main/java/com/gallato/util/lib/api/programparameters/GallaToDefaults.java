/*
 * Holds shared default constants (timeouts, ports, separators, queue limits and thread priorities)
 * and a helper that parses command-line arguments against a set of parameter definitions. Both
 * parseParameters overloads build a ProgramParameters with the help keyword and treat a non-null
 * result from parse as failure. On failure they print that result unless it is exactly the help
 * keyword, then write the usage text, wrapped at ShowOptionsWidth, to standard error and return
 * false.
 */
package com.gallato.util.lib.api.programparameters;

import com.gallato.util.lib.api.Duration;

import java.util.List;

public class GallaToDefaults {

	public static final Duration DefaultTimeout    = new Duration(20L, Duration.Unit.SECONDS);
	public static final Duration DefaultKeepAlive  = new Duration(10L, Duration.Unit.SECONDS);
	public static final Duration DefaultReconnect  = new Duration(5L, Duration.Unit.SECONDS);
	public static final Duration DefaultListenRetry = new Duration(5L, Duration.Unit.SECONDS);
	public static final Duration LommyTimeout      = new Duration(10L, Duration.Unit.MINUTES);
	public static final Duration WeatherStationTimeout = new Duration(2L, Duration.Unit.MINUTES);

	public static final int Broker_DeviceHandler_port   = 1099;
	public static final int Broker_LiveDataServer_port  = 1111;
	public static final int DataServer_live_port        = 1112;
	public static final int DataServer_stored_port      = 1113;
	public static final int MobileServer_port           = 5100;

	public static final String parameterHelpString = "help";
	public static final int ShowOptionsWidth = 78;

	public static final String event_race_seperator = ",";
	public static final String event_type_seperator = "|";

	public static final int StoredDataAsioPriority = -5;
	public static final int LiveDataServerTCP_clientWriteQueueLimit_Broker = 1000;
	public static final int LiveDataServerTCP_clientWriteQueueLimit_DataServer = 200;

	public static final int ioThreadPriority = 5;
	public static final int storedDataThreadPriority = 4;

	/**
	 * Returns true only when parse returned null; on false, usage has already been written to
	 * standard error, so the caller only needs to stop.
	 */
	public static boolean parseParameters(String[] args, Parameter...parms) {
		ProgramParameters po = new ProgramParameters(parameterHelpString, parms);
		String err = po.parse(args);
		if (err != null) {
			// When help is requested, parse returns the help keyword itself; that case skips the
			// message line and goes straight to the usage text.
			if (!parameterHelpString.equals(err)) {
				System.err.println(err);
			}
			System.err.println();
			po.showUsage(System.err, ShowOptionsWidth);
			System.err.println();
			return false;
		}
		return true;
	}

	/**
	 * Same flow as the varargs overload, for a list of parameter definitions, so the two bodies
	 * must be kept in step.
	 */
	public static boolean parseParameters(String[] args, List<Parameter> parms) {
		ProgramParameters po = new ProgramParameters(parameterHelpString, parms);
		String err = po.parse(args);
		if (err != null) {
			if (!parameterHelpString.equals(err)) {
				System.err.println(err);
			}
			System.err.println();
			po.showUsage(System.err, ShowOptionsWidth);
			System.err.println();
			return false;
		}
		return true;
	}

}
