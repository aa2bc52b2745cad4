/*
 * Declares a case-insensitive key:value store filled from one or more URIs, with typed getters
 * that mostly come in pairs, one without and one with a default value. It also offers ways to set,
 * reset and merge parameters and to flag readiness. Reading a URI can end in TimeOutException when
 * it takes longer than allowed.
 */
package com.gallato.util.lib.api.programparameters;

import com.gallato.util.lib.api.exceptions.TimeOutException;
import com.gallato.util.lib.api.image.IColor;

import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * A set of key:value parameters read from one or more URIs. Keys are case insensitive.
 */
public interface IParameterSet {

	void reload() throws TimeOutException;

	void readParametersFromFile(URI parURI) throws TimeOutException;

	void setupDefaultParameters(URI parURI);

	String setParameter(String key, String value);

	boolean isParameter(String key);

	String getParameter(String key);

	String getParameter(String key, String defaultValue);

	Iterator<String> getParameters();

	UUID getParameterUUID(String key);

	/**
	 * Takes a raw value rather than a key, unlike getParameterURL.
	 */
	URL makeProperURL(String value);

	URL getParameterURL(String key);

	float getParameterFloat(String key);

	float getParameterFloat(String key, float defaultValue);

	double getParameterDouble(String key);

	double getParameterDouble(String key, double defaultValue);

	int getParameterInt(String key);

	int getParameterInt(String key, int defaultValue);

	long getParameterLong(String key);

	long getParameterLong(String key, long defaultValue);

	boolean getParameterBoolean(String key);

	boolean getParameterBoolean(String key, boolean defaultValue);

	<T extends Enum<T>> T getParameterEnum(Class<T> enumType, String key);

	<T extends Enum<T>> T getParameterEnum(Class<T> enumType, String key, T defaultValue);

	long getParameterDateLong(String key);

	long getParameterDateLong(String key, long defaultvalue);

	/**
	 * getParameterURI and getParameterColor have no form that takes a default.
	 */
	URI getParameterURI(String key);

	IColor getParameterColor(String key);

	void resetParameters();

	void add(IParameterSet otherParameters);

	List<URI> getURIs();

	boolean isReady();

	void setIsReady(boolean isReady);
}
