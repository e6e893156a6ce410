/*
 * Runs as a task engine job that sends one booking notification described by a JSON payload.
 * executeTask takes the payload from the task context and passes it to
 * sendBookingNotificationAsJob. That method switches the thread's helpdesk to the payload's
 * PORTALID and mails the message. When the mail call returns a message, it also stores a
 * notification record and a booking history entry through updateNotificationHistory. When the
 * payload asks for it, the same call writes an in-app dynamic notification for the listed
 * technicians, pushes it and refreshes the user notification cache, and the thread's previous
 * helpdesk id is restored once the job ends.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBookingNotificationTask implements Task {

	private final Logger logger = Logger.getLogger(AssetBookingNotificationTask.class.getName());

	public AssetBookingNotificationTask() {
		logger.log(Level.INFO, "AssetBookingNotificationTask instantiated. ");
	}

	public void executeTask(TaskContext context) throws TaskExecutionException {
		logger.log(Level.INFO, "AssetBookingNotificationTask ---> executeTask() called ... ");
		logger.log(Level.INFO, "Thread name is : {0}",Thread.currentThread().getName());
		// Saved because sendBookingNotificationAsJob overwrites the thread's helpdesk id; the
		// finally block puts it back so the thread does not keep the payload's portal after the
		// job.
		Long oldPortalID = MDHThreadLocal.getHelpdesk();
		try {
			// The user object must be a JSONObject; any other type throws ClassCastException,
			// which the catch below only logs, so a failed notification is not rethrown to the
			// task engine.
			JSONObject data = (JSONObject) context.getUserObject();
			sendBookingNotificationAsJob(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while trying to send booking notification." + e);
		} finally {
			MDHThreadLocal.setHelpdeskId(oldPortalID);
		}
	}

	public void stopTask() throws TaskExecutionException {
		logger.log(Level.INFO, "AssetBookingNotificationTask ---> stopTask() called ... ");
	}

	/**
	 * Method to handle booking notification
	 * 
	 * @param notificationObject
	 * @throws Exception
	 */
	public void sendBookingNotificationAsJob(JSONObject notificationObject) throws Exception {

		// Missing keys do not throw: optString yields an empty string and optLong yields 0, so a
		// payload without booking_id proceeds with booking id 0.
		String toAddress = notificationObject.optString("to");
		String subToUser = notificationObject.optString("subject");
		String mesgToUser = notificationObject.optString("message");
		String ccAddress = notificationObject.optString("cc");
		String notificationName = notificationObject.optString("notification_name");
		Long bookingId = notificationObject.optLong("booking_id");
		Long customId = notificationObject.optLong("custom_id");
		JSONArray bookingItemIds = notificationObject.optJSONArray("booking_items");
		Long portalID = notificationObject.optLong("PORTALID");
		// Set before the mail call so the mail, the notification table write and the history write
		// below all run against the payload's portal.
		MDHThreadLocal.setHelpdeskId(portalID);
		// Sends an HTML mail tied to module Booking and the booking id; a null result is treated
		// as not sent, and only a non-null result is stored and recorded in history.
		String message = NotificationFactory.getInstance().sendMailNotification(null, toAddress, subToUser, mesgToUser, ccAddress, "text/html", null, null, null, null, null, "Booking", bookingId, true);
		if (message != null) {
			// The returned message is stored with the notification, and the new record id becomes
			// the NOTIFICATIONID value written to the booking history.
			Long notificationId = NotificationFactory.getInstance().populateNotificationTable(null, null, subToUser, mesgToUser, notificationName, message, toAddress, ccAddress, null, null, "Booking");
			updateNotificationHistory(notificationName, bookingId, bookingItemIds, notificationId);
		} else {
			logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sent for {0}.",notificationName);
		}
		// Checked independently of the mail outcome, so technicians can still get an in-app
		// notification when no mail was sent; a missing flag reads as false.
		boolean sendDynamicNotification = notificationObject.optBoolean("send_dynamic_notification");
		if (sendDynamicNotification) {
			JSONArray techIds = notificationObject.optJSONArray("booking_technicians");
			if (techIds != null && techIds.length() > 0) {
				DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
				// One DynamicNotifications row for the booking plus one UserNotifications row per
				// technician, all added through a single add call.
				Row notifyRow = new Row("DynamicNotifications");
				notifyRow.set("MODULEID", bookingId);
				notifyRow.set("CUSTOMID", customId);
				notifyRow.set("MODULE", "Booking");
				notifyRow.set("NOTIFY_TIME", Long.valueOf(System.currentTimeMillis()));
				notifyRow.set("NOTIFY_TYPE", "Booking-allocation");
				notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
				notifDO.addRow(notifyRow);
				for (Object id : techIds) {
					// Each array element is cast to Long, so technician ids must be long values in
					// the JSON array.
					Long techId = (Long) id;
					Row users_notifyRow = new Row("UserNotifications");
					// Links the user row to its parent through the parent row's
					// DYNAMICNOTIFICATIONID, read before the add so both rows go into the same
					// data object.
					users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
					users_notifyRow.set("USERID", techId);
					users_notifyRow.set("ISREAD", false);
					notifDO.addRow(users_notifyRow);
				}
				// The push and the cache refresh work on the data object returned by add, not on
				// the one built here.
				DataObject addedDO = ResourcesUtil.getInstance().add(notifDO);
				NotificationActionInvoker.getInstance().pushNotification(addedDO);
				// The cache is refreshed only when the added data object holds the
				// DynamicNotifications table.
				if (addedDO.containsTable("DynamicNotifications")) {
					NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
				}
			}
		}
	}

	/**
	 * Method to add notification details in asset booking history
	 * 
	 * @param notificationName
	 * @param bookingId
	 * @param assetIds
	 * @param notificationId
	 * @throws Exception
	 */
	private void updateNotificationHistory(String notificationName, Long bookingId, JSONArray assetIds, Long notificationId) throws Exception {
		// Builds one AssetBookingHistory row with operation Notification, plus diff rows for the
		// notification id, the raw notification name, a display label when the name is one of the
		// five known keys, and one ASSETID row per booking item, all saved in one add. For
		// example, New_Booking_Notification with booking_items [5, 7] gives one history row and
		// five diff rows.
		DataObject bookingDO = ResourcesUtil.getInstance().constructDataObject();
		Row historyDetailRow = null;
		// Falls back to the system user when no user id is bound to the thread.
		Long userId = MDHThreadLocal.getUserId();
		if (userId == null) {
			userId = ServiceDeskUtil.getInstance().getSystemUser();
		}
		// Maps known notification keys to display labels; names outside this map get no label row.
		HashMap<String, String> notificationNames = new HashMap<String, String>();
		notificationNames.put("Booking_Allocate_Notification", "Booking Allocate Notification");
		notificationNames.put("New_Booking_Notification", "New Booking Notification");
		notificationNames.put("Reschedule_Booking_Notification", "Reschedule Booking Notification");
		notificationNames.put("Notify_Ready_For_Pickup_Asset", "Ready for Pickup Notification");
		notificationNames.put("Cancel_Booking_Notification", "Cancel Booking Notification");

		Row historyRow = new Row("AssetBookingHistory");
		historyRow.set("BOOKINGID", bookingId);
		historyRow.set("OPERATION", "Notification");
		historyRow.set("OPERATIONOWNERID", userId);
		historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
		bookingDO.addRow(historyRow);

		historyDetailRow = new Row("AssetBookingHistoryDiff");
		// Each diff row takes the parent history row's HISTORYID, read before the add, which ties
		// it to this history entry.
		historyDetailRow.set("HISTORYID", historyRow.get("HISTORYID"));
		historyDetailRow.set("COLUMNNAME", "NOTIFICATIONID");
		historyDetailRow.set("CURRENT_VALUE", notificationId);
		bookingDO.addRow(historyDetailRow);

		historyDetailRow = new Row("AssetBookingHistoryDiff");
		historyDetailRow.set("HISTORYID", historyRow.get("HISTORYID"));
		historyDetailRow.set("COLUMNNAME", "NOTIFICATIONTITLE");
		historyDetailRow.set("CURRENT_VALUE", notificationName);
		bookingDO.addRow(historyDetailRow);
		
		// An empty or unknown notification_name still records NOTIFICATIONTITLE above but adds no
		// label row.
		if(notificationName != null && notificationNames.containsKey(notificationName)) {
			historyDetailRow = new Row("AssetBookingHistoryDiff");
			historyDetailRow.set("HISTORYID", historyRow.get("HISTORYID"));
			historyDetailRow.set("COLUMNNAME", "Notification name");
			notificationName = notificationNames.get(notificationName);
			historyDetailRow.set("CURRENT_VALUE", notificationName);
			bookingDO.addRow(historyDetailRow);
		}

		if (assetIds != null && assetIds.length() > 0) {
			int assetCount = assetIds.length();
			for (int i = 0; i < assetCount; i++) {
				historyDetailRow = new Row("AssetBookingHistoryDiff");
				historyDetailRow.set("HISTORYID", historyRow.get("HISTORYID"));
				historyDetailRow.set("COLUMNNAME", "ASSETID");
				// optLong turns a missing or non-numeric element into 0 instead of throwing.
				historyDetailRow.set("CURRENT_VALUE", assetIds.optLong(i));
				bookingDO.addRow(historyDetailRow);
			}
		}
		ResourcesUtil.getInstance().add(bookingDO);
	}
}
