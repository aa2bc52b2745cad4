package com.gallato.util.lib.api.image;

/**
 * A color, as read from a parameter.
 */
public interface IColor {
}
