package com.adventnet.servicedesk.common;

/**
 * Times as milliseconds since the epoch.
 */
public class DateTime {

	/** The time the given number of days before now. */
	public static long getMillisBeforeDays(int days) {
		return System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
	}

	/** The time a text in the format gives. */
	public static long dateInLong(String date, String format) throws java.text.ParseException {
		return new java.text.SimpleDateFormat(format).parse(date).getTime();
	}
}
