package com.gallato.util.lib.api.programparameters;

/**
 * A program argument, given on the command line as name=value. An int parameter takes only
 * whole numbers. A parameter that is not given keeps its default, which may be null.
 */
public class Parameter {
	private final String name;
	private final String defaultValue;
	private final String description;
	private final boolean isInt;
	private String value;

	public Parameter(String name, String defaultValue, String description) {
		this(name, defaultValue, description, false);
	}

	public Parameter(String name, int defaultValue, String description) {
		// Stored as text and marked as int, so setValue refuses anything but a whole number; 5
		// becomes "5".
		this(name, Integer.toString(defaultValue), description, true);
	}

	private Parameter(String name, String defaultValue, String description, boolean isInt) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.description = description;
		this.isInt = isInt;
		// Starts at the default, so getValue returns it, possibly null, until setValue takes a
		// value.
		this.value = defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public int getIntValue() {
		// For a string parameter this throws NumberFormatException when the value is null or not a
		// whole number.
		return Integer.parseInt(value);
	}

	String getDefaultValue() {
		return defaultValue;
	}

	String getDescription() {
		return description;
	}

	/**
	 * Returns why the value is refused, or null when it was taken.
	 */
	String setValue(String value) {
		if (isInt) {
			try {
				// Parsed only as a check; the text is stored as given, so "007" stays "007".
				Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return "Parameter " + name + " takes a whole number, not '" + value + "'";
			}
		}
		this.value = value;
		return null;
	}
}
