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

	/** The start and end of the period ("today": midnight to the last millisecond of the day), in milliseconds. */
	public static long[] getFromToTimes(String period) {
		java.time.ZonedDateTime start = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault());
		return new long[] { start.toInstant().toEpochMilli(), start.plusDays(1).toInstant().toEpochMilli() - 1 };
	}
}
