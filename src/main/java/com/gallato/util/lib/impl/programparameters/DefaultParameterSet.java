/*
 * Loads key:value parameters from one or more URIs into a single lower-cased map and serves them
 * back as strings, numbers, booleans, enums, dates, UUIDs, URLs, URIs and colors. Constructors
 * read the URIs in order, so a later source can overwrite or remove keys from an earlier one.
 * Defaults for "host" and "filebase" are derived from the first URI only, after it is read, so
 * values in the file take precedence. The URI list is kept so reload can read the same sources
 * again into the existing map. URL-valued getters resolve relative names against "filebase".
 */
package com.gallato.util.lib.impl.programparameters;

import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.exceptions.TimeOutException;
import com.gallato.util.lib.api.image.Color;
import com.gallato.util.lib.api.image.IColor;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Default implementation of the IParameterSet interface, to be used
 * for file based input.
 */
public class DefaultParameterSet implements IParameterSet {
	private static final Logger logger = Logger.getLogger(DefaultParameterSet.class);
	
	/**
	 * Sources reread by reload, in reading order; the list constructor stores the caller's list
	 * itself rather than a copy.
	 */
	private final List<URI> urls;
	/**
	 * Connect and read timeout in milliseconds; only values above zero are applied, so 0 leaves
	 * the connection's own defaults in place.
	 */
	private final int timeout;
	/**
	 * Becomes true once a source has been read to its end; setIsReady can also change it.
	 */
	private boolean ready = false;
	
	/**
	 * Create a DefaultParameterSet from an URI.
	 * 
	 * @param parURI the URI to read the parameters from
	 * @param timeout the timeout in millisecs when using a web server, 0 for none.
	 * @throws TimeOutException if there is a timeout reading the data.
	 * 
	 */
	public DefaultParameterSet(URI parURI, int timeout) throws TimeOutException
	{
		// Must be assigned before the read, because readParametersFromFile applies it to the
		// connection.
		this.timeout = timeout;
		readParametersFromFile(parURI);
		
		// Runs after the read, and setupDefaultParameters only fills keys that are still blank, so
		// a host or filebase given in the file wins.
		setupDefaultParameters(parURI);
		
		urls = new ArrayList<URI>();
		urls.add(parURI);
	}
	
	/**
	 * Create a DefaultParameterSet from a list of URIs.
	 * 
	 * @param paramURIs the list of URIs to read the parameters from.
	 * @param timeout the timeout in millisecs when using a web server, 0 for none.
	 * @throws TimeOutException if there is a timeout reading the data
	 */
	public DefaultParameterSet(List<URI> paramURIs, int timeout) throws TimeOutException
	{
		this.timeout = timeout;
		// With an empty list nothing is read, the map stays null and ready stays false.
		if( paramURIs.size() == 0 ) {
			urls = new ArrayList<URI>();
			return;
		}
		
		URI paramURL = paramURIs.get(0);
		readParametersFromFile(paramURL);
		
		// Only the first URI supplies defaults; later sources only add, replace or remove keys.
		setupDefaultParameters(paramURL);
		
		for( int i = 1; i < paramURIs.size(); i++ ) {
			URI additionalParamURL = paramURIs.get(i);
			readParametersFromFile(additionalParamURL);
		}
		
		urls = paramURIs;
	}

	@Override
	public void reload() throws TimeOutException {
		// The map is not cleared first, so a key deleted from a source's text stays until a
		// "-key:" line or resetParameters drops it.
		for( int i = 0; i < urls.size(); i++ ) {
			URI paramsURL = urls.get(i);
			readParametersFromFile(paramsURL);
		}
	}

	@Override
	public void readParametersFromFile(URI parURI) throws TimeOutException
	{
		logger.debug("Reading parameters from "+parURI);
		
		// Created lazily so that a read after resetParameters, which nulls the map, still works.
		if( keyvals == null ) {
			keyvals = new HashMap<String, String>();
		}
		
		BufferedReader parFile = null;
		int linecount = 0;
		int keyvalcount = 0;

		try
		{
			logger.trace("Opening the stream");
			URLConnection connection = parURI.toURL().openConnection();
			// Caching is disabled so a reload fetches the current content instead of a cached
			// copy.
			connection.setUseCaches(false);
		
			if( timeout>0 ) {
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
			}
			// Decoded as ISO-8859-15, one byte per character, regardless of any charset the server
			// declares.
			parFile = new BufferedReader(new InputStreamReader(connection.getInputStream(),"ISO-8859-15"));
			logger.trace("Stream opened");
			
			String line = "";
			while ((line = parFile.readLine()) != null)
			{ 
				logger.trace("Read line=("+line+")");
				String[] keyval = line.split(":", 2);

				if (keyval.length == 2) {
					// A line such as "-name:" removes key "name"; any text after the colon is
					// ignored, and the count only drops when a key was actually present.
					if (keyval[0].startsWith("-")) {
						String keyToRemove = keyval[0].substring(1);
						String removed = keyvals.remove(keyToRemove.toLowerCase(Locale.ENGLISH));
						if( removed != null ) keyvalcount--;
					} else {
						// Keys are lower-cased with the English locale so every lookup matches
						// regardless of case; they are not trimmed, so "a :1" stores key "a ".
						keyvals.put(keyval[0].toLowerCase(Locale.ENGLISH), keyval[1]);
						keyvalcount++;
					}
				}
				
				linecount++;
			}
			// Reached only when the whole stream was read without an exception.
			ready = true;
		} catch (SocketTimeoutException e) {
			// Only a socket timeout is rethrown; other I/O errors are logged, leaving whatever was
			// read before the error in the map and ready unchanged.
			throw new TimeOutException(parURI);
		} catch (IOException e)
		{
			logger.error("Cannot read parameter file "+e.getMessage());
		} finally {
			logger.debug("Succesfully read "+linecount+" - "+keyvalcount+" parameters");
			
			// Any exception from closing is swallowed so it cannot replace the outcome of the
			// read.
			try {
				parFile.close();
			} catch (Exception e) { }
		}
	}
	
	@Override
	public void setupDefaultParameters(URI parURI) {
		if( "http".equals(parURI.getScheme()) || "https".equals(parURI.getScheme()) ) {
			URL url;
			try {
				url = parURI.toURL();
			} catch (MalformedURLException e) {
				logger.error("Error parsing the URI", e);
				return;
			}
        	if( !isParameter("host") ) { 
        		if( url.getProtocol().startsWith("file") ) 
        			setParameter("host",url.getProtocol()+":"+url.getHost());
        		else
        			setParameter("host",url.getProtocol()+"://"+url.getHost()+(url.getPort()<0 ? "" : ":"+url.getPort())); 
        	}
    		if( !isParameter("filebase")) { 
    			String filebase = getParentFile(url);
    			if( url.getProtocol().startsWith("file") ) 
    				setParameter("filebase",url.getProtocol()+":"+url.getHost()+filebase);
    			else
    				setParameter("filebase",url.getProtocol()+"://"+url.getHost()+(url.getPort()<0 ? "" : ":"+url.getPort())+filebase); 
    		} 
		} else if( "file".equals(parURI.getScheme()) ) {
			URL url;
			try {
				url = parURI.toURL();
			} catch (MalformedURLException e) {
				logger.error("Error parsing the URI", e);
				return;
			}
			if( !isParameter("filebase")) { 
    			String filebase = getParentFile(url);
    			setParameter("filebase",url.getProtocol()+":"+url.getHost()+filebase);
    		}
		} 
	}

	/**
	 * Drops the last path segment: "/a/b/c.txt" splits into "", "a", "b", "c.txt" and returns
	 * "/a/b". A path ending in "/" loses its last directory too, because split discards trailing
	 * empty strings, so "/a/b/" gives "/a".
	 */
	private String getParentFile(URL url) {
		String[] pathParts = url.getPath().split("/");
		String filebase = "";
		if( pathParts.length>1 ) {
			filebase = pathParts[0];
		}
		for( int i = 1; i < pathParts.length-1; i++) {
			filebase = filebase+"/"+pathParts[i];
		}
		return filebase;
	}

	public URL getURLPath(URL baseUrl) {
		String[] pathParts = baseUrl.getPath().split("/");
		String urlpathstr = "";
		if( pathParts.length>1 ) {
			urlpathstr = pathParts[0];
		}
		for( int i = 1; i < pathParts.length-1; i++) {
			urlpathstr = urlpathstr+"/"+pathParts[i];
		}
		try {
			if( baseUrl.getProtocol().startsWith("file") ) 
				return new URL(baseUrl.getProtocol()+":"+baseUrl.getHost()+urlpathstr);
			else
				return new URL(baseUrl.getProtocol()+"://"+baseUrl.getHost()+(baseUrl.getPort()<0 ? "" : ":"+baseUrl.getPort())+urlpathstr);
		} catch (MalformedURLException e) {
			return null;
		}
	}
	
	public URL updateURLFileName(URL baseUrl, String newFileName ) {
		String[] pathParts = baseUrl.getPath().split("/");
		String urlpathstr = "";
		// A root-only path "/" has no parts, so the new name gets its leading slash here.
		if( pathParts.length==0 ) {
			urlpathstr = urlpathstr+"/"+newFileName;
	
		} else {
			urlpathstr = pathParts[0];
			for( int i = 1; i < pathParts.length-1; i++) {
				urlpathstr = urlpathstr+"/"+pathParts[i];
			}
			urlpathstr = urlpathstr+"/"+newFileName;
		}
		try {
			if( baseUrl.getProtocol().startsWith("file") ) 
				return new URL(baseUrl.getProtocol()+":"+baseUrl.getHost()+urlpathstr);
			else
				return new URL(baseUrl.getProtocol()+"://"+baseUrl.getHost()+(baseUrl.getPort()<0 ? "" : ":"+baseUrl.getPort())+urlpathstr);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * <p>
	 * The key:value store. Keys are stored in lower case, so
	 * lookups are case insensitive.
	 */
	protected HashMap<String,String> keyvals = null;
	
	@Override
	public String setParameter(String key, String value) {
		if ( keyvals == null ) {
			keyvals = new HashMap<String, String>();
		}
		logger.debug("Set parameter (key,value)=("+key+","+value+")");
		// Returns the previous value or null; only the key is lower-cased, the value is stored
		// exactly as given.
		return keyvals.put(key.toLowerCase(Locale.ENGLISH), value);
	}
	
	@Override
	public boolean isParameter(String key) {
		// Whitespace-only values count as absent here, although getParameter still returns them.
		String value = keyvals.get(key.toLowerCase(Locale.ENGLISH));
		return value != null && value.trim().length() > 0;
	}

	@Override
	public String getParameter(String key) {
		return keyvals.get(key.toLowerCase(Locale.ENGLISH));
	}

	@Override
	public String getParameter(String key, String defaultValue) {
		String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
		// An empty value gives the default, but a whitespace-only value is returned as is.
		if (val == null || val.length() == 0)
			return defaultValue;
	
		return val;
	}

	@Override
	public Iterator<String> getParameters() {
		// Iterates the map's live key set, so keys appear in lower case.
		return keyvals.keySet().iterator();
	}
	
	/**
	 * Coerce a string to a UUID
	 */
	@Override
	public UUID getParameterUUID(String key) {
		String value = keyvals.get(key.toLowerCase(Locale.ENGLISH));
		if (value == null)
			return null;
		
		value = value.trim();
		// Values that are not in standard UUID form are packed as character codes: each of the
		// first four characters shifts mostsig left by eight bits and adds its code, the next four
		// do the same for leastsig, and characters after the eighth are ignored. "abcd" gives
		// mostsig 0x61626364 and leastsig 0.
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException e) {
			long mostsig = 0;
			long leastsig = 0;
			
			int i;
			for (i = 0; i < value.length() && i < 4; i++) {
				mostsig *= 256;
				mostsig += value.charAt(i);
			}
			
			for (; i < value.length() && i < 8; i++) {
				leastsig *= 256;
				leastsig += value.charAt(i);
			}
			
			UUID res = new UUID(mostsig, leastsig);
			logger.warn("Key: "+key+" is not a valid UUID, trying to recover");
			logger.warn("  value "+value+" becomes UUID="+res);
			return res;
		}
	}

	/** Append the filebase when creating a URL. 
	 *  The command is used to implement the getParameterURL and 
	 *  other similar functions. It looks for the filebase in the 
	 *  internal keyvalue store. See getParameterURL for more
	 *  information on how this method is used.
	 */
	@Override
	public URL makeProperURL(String value) {
		// Relative names are resolved against the filebase; names with an explicit http, https or
		// file prefix are used as given.
		if (!value.startsWith("http://") && !value.startsWith("https://") && !value.startsWith("file://") && isParameter("filebase")) {
			value = getParameter("filebase")+"/"+value;
		}

		return nameToUrl(value);		
	}
	
	/**
	 * <p>
	 * Read a parameter as a URL.
	 * 
	 * If the parameter does not start with "http://", "https://" or "file://",
	 * then the filebase is prepended to it. 
	 */
	@Override
	public URL getParameterURL(String key) {
		// The stored value is trimmed before it is resolved.
		return makeProperURL(keyvals.get(key.toLowerCase(Locale.ENGLISH)).trim());
	}
	
	@Override
	public float getParameterFloat(String key)
	{
		return getParameterFloat(key, 0.0f);
	}
	 
	@Override
	public float getParameterFloat(String key, float defaultValue)
	{
		String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
		if (val == null || val.length() == 0)
			return defaultValue;
		
		try {
			// Trimmed before parsing, so " 2.5" gives 2.5; a value like "abc" is logged and the
			// default is returned.
			return Float.parseFloat(val.trim());
		} catch (NumberFormatException e) {
			logger.error("Cannot parse float parameter "+key+" - "+e.getMessage());
			return defaultValue;
		}	
	}

	@Override
	public double getParameterDouble(String key)	{
		return getParameterDouble(key, 0);
	}
	
	@Override
	public double getParameterDouble(String key, double defaultValue) {
		String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
		if (val == null || val.length() == 0)
			return defaultValue;
		
		try {
			return Double.parseDouble(val.trim());
		} catch (NumberFormatException e) {
			logger.error("Cannot parse double parameter "+key+" - "+e.getMessage());
			return defaultValue;
		}
	}	
	
	@Override
	public int getParameterInt(String key) {
		return getParameterInt(key, 0);
	}

	@Override
	public int getParameterInt(String key, int defaultValue) {
		String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
		if (val == null || val.length() == 0)
			return defaultValue;
		
		try {
			return Integer.parseInt(val.trim());
		} catch (NumberFormatException e) {
			logger.error("Cannot parse integer parameter "+key+" - "+e.getMessage());
			return defaultValue;
		}
	}

	/**
	 * <p>
	 * Parse a word as a 64-bit signed decimal integer.
	 */
	@Override
	public long getParameterLong(String key)
	{
		return getParameterLong(key, 0L);
	}

	 @Override
	 public long getParameterLong(String key, long defaultValue)
	{
		String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
		if (val == null || val.length() == 0)
			return defaultValue;
		
		try {
			return Long.parseLong(val.trim());
		} catch (NumberFormatException e) {
			logger.error("Cannot parse integer parameter "+key+" - "+e.getMessage());
			return defaultValue;
		}
	}
	 
	@Override
	public boolean getParameterBoolean(String key) {
		return getParameterBoolean(key, false);
	}

	@Override
	public boolean getParameterBoolean(String key, boolean defaultValue) {
		String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
		if (val == null || val.length() == 0)
			return defaultValue;

		try {
			// Booleans are stored as integers: "0" is false, "1" or "-3" is true, and a word such
			// as "true" is logged and gives the default.
			return 0 != Integer.parseInt(val.trim());
		} catch (NumberFormatException e) {
			logger.error("Cannot parse boolean parameter "+key+" - "+e.getMessage());
			return defaultValue;
		}
	}

	@Override
	public <T extends Enum<T>> T getParameterEnum(Class<T> enumType, String key)
	{
		// The fallback is the enum's first declared constant.
		return getParameterEnum(enumType, key, enumType.getEnumConstants()[0]);
	}

	@Override
	public <T extends Enum<T>> T getParameterEnum(Class<T> enumType, String key, T defaultValue)
	{
		String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
		if (val == null || val.length() == 0)
			return defaultValue;
		
		try
		{
			// Matches the exact constant name, case included; unlike the numeric getters, the
			// value is not trimmed.
			return Enum.valueOf(enumType, val);
		}
		catch (IllegalArgumentException e)
		{
			logger.error("Cannot parse enum parameter "+key+" - "+e.getMessage());
			return defaultValue;
		}
	}
	
	@Override
	public long getParameterDateLong(String key) {
		if( keyvals.containsKey(key.toLowerCase(Locale.ENGLISH)) ) { 
			try {
				// Parsed in UTC and returned as epoch milliseconds; a missing or unparsable value
				// gives -1.
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date datetime = formatter.parse(keyvals.get(key.toLowerCase(Locale.ENGLISH))); 
				return datetime.getTime();
			} catch (ParseException e) {
				logger.error("Cannot parse date parameter "+key+" - "+e.getMessage());
			} 
		} 
		
		return -1;
	}
	
	@Override
	public long getParameterDateLong(String key, long defaultvalue ) {
		// Blank values give the default, but a present, unparsable value still gives -1 from the
		// single-argument form.
		if( this.isParameter(key)) {
			return this.getParameterDateLong(key);
		}
		return defaultvalue;
	}
	
	@Override
	public URI getParameterURI(String key) {
		if( keyvals.containsKey(key.toLowerCase(Locale.ENGLISH)) ) { 
			String uriString = keyvals.get(key.toLowerCase(Locale.ENGLISH));
			try {
				// A lone "-" explicitly means no URI.
				if( "-".equals(uriString) ) return null;
				// A value without a colon is treated as a relative name and resolved against
				// filebase; "file:/data/x" keeps the slash after the five-character scheme and
				// becomes the file URI for "/data/x"; anything else is parsed as given.
				if( uriString.indexOf(':') < 0 ) {
					return getParameterURL(key).toURI();
				} else if( uriString.startsWith("file:/") ) {
					return new File(uriString.substring(5)).toURI();
				} else {
					return new URI(uriString);
				}
			} catch (Exception e) {
				logger.error("Cannot parse uri parameter "+key+" - "+e.getMessage());
				return null;
			}
		} 
		
		return null;
	}
	
	@Override
	public IColor getParameterColor(String key) {
		String colorValue = keyvals.get(key.toLowerCase(Locale.ENGLISH));
		// A missing or empty value is logged and gives black; any other text is parsed by Color.
		if (colorValue == null || colorValue.length() == 0) {
			logger.error("Cannot parse color parameter "+key+" - empty string");
			return Color.BLACK;
		}
		
		return new Color(colorValue);
	}
	
	@Override
	public void resetParameters() {
		// The next readParametersFromFile or setParameter call recreates the map.
		keyvals = null;
	}
	
	public URL nameToUrl(String filename) {
		try {
			if( filename == null ) return null;
			if( filename.startsWith("http://") || filename.startsWith("file://") ) {
				return new URL(filename);
			} else {
				File file = new File(filename);
				if( file.exists() ) return file.toURI().toURL();
				return new URL(filename);
			}
		} catch (MalformedURLException e) {
			logger.error("Parameter URL invalid : "+filename+"\n" 
					+"File most likely not found\n" + e.getMessage());
			return null;
		}
	}
	
	@Override
	public void add( IParameterSet otherParameters ) {
		// Copies through setParameter, so keys are lower-cased again and the other set's values
		// replace this set's. The argument must be a DefaultParameterSet, or the cast throws
		// ClassCastException.
		for( Map.Entry<String, String> entry: ((DefaultParameterSet)otherParameters).keyvals.entrySet())
			setParameter(entry.getKey(), entry.getValue());
	}

	@Override
	public List<URI> getURIs() {
		// Returns the stored list itself.
		return urls;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void setIsReady(boolean isReady) {
		this.ready = isReady;
	}

}
