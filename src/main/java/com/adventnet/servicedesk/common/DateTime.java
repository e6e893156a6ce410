package com.adventnet.servicedesk.common;

/**
 * Times as milliseconds since the epoch.
 */
public class DateTime {

	/** The time the given number of days before now. */
	public static long getMillisBeforeDays(int days) {
		return System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
	}
}
