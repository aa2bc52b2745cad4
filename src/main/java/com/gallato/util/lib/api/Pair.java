/*
 * Holds two values, possibly null; the constructor is private, so pairs are built through the
 * static make.
 */
package com.gallato.util.lib.api;

/**
 * Two values held together.
 */
public class Pair<A, B> {
	private final A first;
	private final B second;

	private Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> make(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	public A first() {
		return first;
	}

	public B second() {
		return second;
	}
}
