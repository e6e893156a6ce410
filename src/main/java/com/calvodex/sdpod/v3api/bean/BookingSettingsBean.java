/*
 * Reads booking limits stored as day and hour counts, returning them either raw or converted to
 * milliseconds through TimeUnit. Settings that are absent read as 0, and booking reads as disabled
 * when its flag is absent.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.concurrent.TimeUnit;

public class BookingSettingsBean extends EntityBeanObject {

	public BookingSettingsBean() {
	}

	
	public long getBookingAllowedDays(){
		return optLong("allowed_maximum_booking_days");
	}

	public long getPreBookingMinDays(){
		return optLong("advance_booking_minimum_days");
	}

	public long getPreBookingMaxDays(){
		return optLong("advance_booking_maximum_days");
	}

	/**
	 * The result is in milliseconds: a setting of 2 days gives 2 × 86,400,000 = 172,800,000. The
	 * next two methods convert the same way.
	 */
	public long getBookingAllowedHours(){
		return TimeUnit.DAYS.toMillis(optLong("allowed_maximum_booking_days"));
	}

	public long getPreBookingMinHours(){
		return TimeUnit.DAYS.toMillis(optLong("advance_booking_minimum_days"));
	}

	public long getPreBookingMaxHours(){
		return TimeUnit.DAYS.toMillis(optLong("advance_booking_maximum_days"));
	}
	
	/**
	 * Converts hours to milliseconds: 4 hours gives 14,400,000.
	 */
	public long getBookingIntervalTime(){
		return TimeUnit.HOURS.toMillis(optLong("minimum_booking_interval_time"));
	}

	public boolean isBookingEnabled(){
		return optBoolean("is_booking_enabled");
	}
	public long getBookingDisplayID(){
		return optLong("custom_booking_id");
	}

}
