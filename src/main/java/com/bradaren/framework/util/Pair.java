package com.bradaren.framework.util;

import java.io.Serializable;

/**
 * Two values kept together, e.g. a cache key and its value.
 */
public class Pair<F, S> implements Serializable {
	private static final long serialVersionUID = 1L;

	private F first;
	private S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}
}
