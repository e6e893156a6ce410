/*
 * Stand-in for the maker's licence manager. No licence is installed here, so it tells no user
 * type: never the trial ("T") nor any other. It makes no key and passes no check.
 */
package com.adventnet.tools.prevalent;

public final class Wield {

	private static final Wield INSTANCE = new Wield();

	private Wield() {
	}

	public static Wield getInstance() {
		return INSTANCE;
	}

	/** The type of the installed licence's users; null, as no licence is installed. */
	public String getUserType() {
		return null;
	}
}
