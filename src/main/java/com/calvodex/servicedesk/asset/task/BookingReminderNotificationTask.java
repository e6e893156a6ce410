/*
 * Scheduled job that visits every helpdesk known to MDHSettings and, for each one in turn, cancels
 * inactive bookings and then sends reminders for the Booking_Allocate_Notification key.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task to cancel inactive bookings and send booking reminder notifications for each helpdesk
 *
 */
public class BookingReminderNotificationTask implements Task {

	private Logger logger = Logger.getLogger(BookingReminderNotificationTask.class.getName());

	public BookingReminderNotificationTask() {
		logger.log(Level.INFO, "BookingReminderNotificationTask instantiated. ");
	}

	public void executeTask(TaskContext context) throws TaskExecutionException {
		logger.log(Level.INFO, "BookingReminderNotificationTask ---> executeTask() called ... ");
		try {
			Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
			// Each key is a helpdesk id; the inner try means a failure in one helpdesk is logged
			// and the loop moves on to the next.
			for (Object keyObj : helpdeskDetails.keySet()) {
				try {
					// Bound before the two calls so both run under this helpdesk, with
					// cancellation done before reminders are sent.
					MDHThreadLocal.setHelpdeskId((Long) keyObj);
					AssetBookingUtil.getInstance().cancelInactiveBookings();
					AssetBookingUtil.getInstance().sendBookingReminderNotification("Booking_Allocate_Notification");
				} catch (Exception e) {
					logger.log(Level.SEVERE, " Exception while trying to send reminder notification to pickup the booked assets." + e.getMessage());
				} finally {
					// Cleared after each helpdesk, whether it succeeded or failed, so the next
					// iteration does not inherit it.
					MDHThreadLocal.removeHelpdesk();
					logger.log(Level.SEVERE,"Booking Reminder notification completed");
				}
			}
		} catch (Exception e) {
			// Reached only when reading or iterating the helpdesk map fails, since errors inside
			// one helpdesk are handled by the inner catch.
			logger.log(Level.SEVERE, " Exception while trying to send reminder notification to pickup the booked assets." + e);
		}
	}

	public void stopTask() throws TaskExecutionException {
		logger.log(Level.INFO, "BookingReminderNotificationTask ---> stopTask() called ... ");
	}
}
