package com.gallato.util.lib.api.image;

/**
 * A color as 0xRRGGBB.
 */
public class Color implements IColor {
	public static final Color BLACK = new Color("000000");

	private final int rgb;

	/**
	 * Reads hex "RRGGBB", with or without a leading '#'.
	 */
	public Color(String text) {
		text = text.trim();
		// Parsed in base 16, so "#FF0000" gives 0xFF0000; other text throws NumberFormatException.
		this.rgb = Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16);
	}
}
