/*
 * Checks the mails, in-app notifications and history entries that asset bookings produce. Each
 * test starts a GreenMail SMTP server on a free port and points the outgoing mail server at it. It
 * enables bookings with next display id 41 and seeds a Projector type with two loanable resources.
 * The requester books through book, and mails waits for a number of messages and for the
 * notification tasks before reading them. Display ids count up from 41 in the order bookings are
 * made, which the expected subjects rely on. status reads a booking's internal status name.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.sdpod.v3api.ApiCall.call;
import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.TestDatabase;
import com.calvodex.servicedesk.asset.task.AssetBookingNotificationTask;
import com.calvodex.servicedesk.asset.task.BookingReminderNotificationTask;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

/** Booking mails: sent by the booking listeners and the reminder task to a local GreenMail server. */
class AssetBookingListenerTest {

	/**
	 * Milliseconds in one hour, used to place bookings relative to now.
	 */
	private static final long HOUR = 3_600_000L;
	private GreenMail smtp;

	@BeforeEach
	void projectorsAndMailServer() throws Exception {
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		TestDatabase.clearAssets();
		// A minimum advance of 0 days lets a booking start two hours from now. CUSTOMBOOKINGID 41
		// is the display id the next booking takes. Resources 301 and 302 of definition 201 are
		// the two projectors that can be lent.
		sql("DELETE FROM \"OutgoingMailServer\"", "DELETE FROM \"DynamicNotifications\"",
				"INSERT INTO \"OutgoingMailServer\" (\"SERVERNAME\", \"PORT\", \"SENDEREMAIL\") VALUES ('localhost', " + smtp.getSmtp().getPort()
						+ ", 'helpdesk@localhost')",
				"UPDATE \"AssetBookingSettings\" SET \"ISBOOKINGENABLED\" = TRUE, \"ADVANCEBOOKINGMINDAYS\" = 0, \"CUSTOMBOOKINGID\" = 41",
				"INSERT INTO \"ComponentType\" (\"COMPONENTTYPEID\", \"COMPONENTTYPENAME\") VALUES (101, 'Projector')",
				"INSERT INTO \"ComponentDefinition\" VALUES (201, 'Epson X1', 101)",
				"INSERT INTO \"Resources\" (\"RESOURCEID\", \"RESOURCENAME\", \"COMPONENTID\", \"ISLOANABLE\") VALUES (301, 'PRJ-1', 201, TRUE), (302, 'PRJ-2', 201, TRUE)",
				"INSERT INTO \"ResourceLocation\" VALUES (301, 1), (302, 1)");
		// Settings were changed by direct SQL, so the cache is told the table changed and reloads
		// it.
		CacheManager.getCacheRepository().tableChanged("AssetBookingSettings");
	}

	@AfterEach
	void stop() {
		smtp.stop();
	}

	private static JSONObject book(long fromHours, int count) throws Exception {
		long now = System.currentTimeMillis();
		// Booked by the requester, whose mails go to guest@localhost. The booking runs from
		// fromHours ahead for two hours and asks for count projectors.
		return call("POST", "/asset_bookings", "requester-authtoken", "{\"asset_booking\":{\"start_time\":{\"value\":" + (now + fromHours * HOUR)
				+ "},\"end_time\":{\"value\":" + (now + (fromHours + 2) * HOUR) + "},\"booking_items\":[{\"product_type\":{\"name\":\"Projector\"},"
				+ "\"total_count\":" + count + "}]}}").json.getJSONObject("asset_booking");
	}

	/** The subjects of the mails that reach the server, waiting for the count given. */
	private List<String> mails(int count) throws Exception {
		// Waits up to 5 s for count messages, then for the notification tasks. Each returned entry
		// is the first recipient and the subject, in the order received.
		smtp.waitForIncomingEmail(5000, count);
		TestDatabase.awaitTasks("AssetBookingNotification-");
		List<String> subjects = new ArrayList<>();
		for (MimeMessage m : smtp.getReceivedMessages()) {
			subjects.add(m.getAllRecipients()[0] + ": " + m.getSubject());
		}
		return subjects;
	}

	private static String status(String bookingId) throws Exception {
		return admin("GET", "/asset_bookings/" + bookingId, null).json.getJSONObject("asset_booking").getJSONObject("status").getString("internal_name");
	}

	@Test
	void aNewBookingTakesTheNextDisplayIdAndIsMailed() throws Exception {
		JSONObject booking = book(30, 1);
		// The booking takes display id 41, and the stored counter moves on to 42.
		assertEquals(41, booking.getInt("display_id"));
		assertEquals(List.of("42"), column("SELECT \"CUSTOMBOOKINGID\" FROM \"AssetBookingSettings\""));
		assertEquals(List.of("guest@localhost: Booking 41 is made"), mails(1));
		// the booking technicians (the administrator) are told in the application, once the task is through
		String query = "SELECT \"USERID\" FROM \"UserNotifications\" u JOIN \"DynamicNotifications\" d ON "
				+ "u.\"DYNAMICNOTIFICATIONID\" = d.\"DYNAMICNOTIFICATIONID\" WHERE d.\"MODULEID\" = " + booking.getString("id");
		// Exactly one user, id 1, gets the in-app notification for this booking.
		assertEquals(List.of("1"), column(query));
	}

	@Test
	void aRescheduleAndAnItemCancelAreMailedAndTheStatusesFollow() throws Exception {
		// Two projectors are booked so that both resources end up on the item.
		JSONObject booking = book(30, 2);
		String id = booking.getString("id");
		String item = booking.getJSONArray("booking_items").getJSONObject(0).getString("id");
		long now = System.currentTimeMillis();
		admin("PUT", "/asset_bookings/" + id + "/reschedule", "{\"start_time\":{\"value\":" + (now + 40 * HOUR) + "},\"end_time\":{\"value\":"
				+ (now + 41 * HOUR) + "}}");
		admin("PUT", "/booking_items/" + item + "/mark_as_ready", "{}");
		// Marking the item ready sets the booking to Ready For Pickup; cancelling the item then
		// sets it to Canceled.
		assertEquals("Ready For Pickup", status(id));
		admin("PUT", "/booking_items/" + item + "/cancel", "{\"comments\":\"not needed\"}");
		assertEquals("Canceled", status(id));
		// marking ready changes the status but is no cancel: no mail
		assertEquals(List.of("guest@localhost: Booking 41 is made", "guest@localhost: Booking 41 is rescheduled", "guest@localhost: Booking 41 is canceled"),
				mails(3));
		// The cancel mail lists the type with both resources assigned to the item.
		assertTrue(smtp.getReceivedMessages()[2].getContent().toString().contains("Projector: PRJ-1, PRJ-2"));
	}

	@Test
	void theMailTaskWritesTheNotificationAndTheBookingHistory() throws Exception {
		String id = book(30, 1).getString("id");
		// The creation mail is awaited first, so the task's mail is the second one received.
		mails(1);
		// The task is run directly with its context. The booking_items ids become one ASSETID diff
		// each in the history entry it writes, which is the last one.
		new AssetBookingNotificationTask().executeTask(new TaskContext(new JSONObject().put("to", "guest@localhost").put("subject", "Your booking")
				.put("message", "Ready soon").put("notification_name", "Notify_Ready_For_Pickup_Asset").put("booking_id", Long.valueOf(id))
				.put("booking_items", new JSONArray().put(301).put(302)).put("PORTALID", 1L)));
		assertEquals("guest@localhost: Your booking", mails(2).get(1));
		JSONArray history = admin("GET", "/asset_bookings/" + id + "/history", null).json.getJSONArray("history");
		JSONObject notification = history.getJSONObject(history.length() - 1);
		assertEquals("Notification", notification.getString("operation"));
		List<String> diffs = new ArrayList<>();
		for (Object diff : notification.getJSONArray("diff")) {
			diffs.add(((JSONObject) diff).getJSONObject("field").getString("name") + "=" + ((JSONObject) diff).get("current_value"));
		}
		String notificationId = column("SELECT \"NOTIFICATIONID\" FROM \"Notification\" WHERE \"TYPE\" = 'Notify_Ready_For_Pickup_Asset'").get(0);
		assertEquals(List.of("NOTIFICATIONID=" + notificationId, "NOTIFICATIONTITLE=Notify_Ready_For_Pickup_Asset",
				"Notification name=Ready for Pickup Notification", "ASSETID=301", "ASSETID=302"), diffs);
	}

	@Test
	void theReminderTaskCancelsInactiveBookingsAndRemindsThoseStartingSoon() throws Exception {
		// Four bookings get display ids 41 to 44: one starting in 2 hours, then ones 30, 40 and 50
		// hours out.
		book(2, 1);
		String later = book(30, 1).getString("id");
		String started = book(40, 1).getString("id");
		String loaned = book(50, 1).getString("id");
		long past = System.currentTimeMillis() - HOUR;
		// The last two are moved to an hour in the past, and only the last has a loaned item.
		sql("UPDATE \"AssetBooking\" SET \"STARTTIME\" = " + past + " WHERE \"BOOKINGID\" IN (" + started + ", " + loaned + ")",
				"UPDATE \"BookingItem\" SET \"LOANEDCOUNT\" = 1 WHERE \"BOOKINGID\" = " + loaned);
		// The four creation mails are drained first, so mails 4 and 5 are the ones the task sends.
		mails(4);
		new BookingReminderNotificationTask().executeTask(new TaskContext(null));
		// Of the past bookings, the unloaned one (43) is cancelled and the loaned one stays Open;
		// the one 30 hours out is untouched.
		assertEquals("Canceled", status(started));
		assertEquals("Open", status(loaned));
		assertEquals("Open", status(later));
		// each mail is sent by a task of its own, in no set order
		List<String> mails = mails(6).subList(4, 6).stream().sorted().toList();
		assertEquals(List.of("guest@localhost: Booking 41 starts soon", "guest@localhost: Booking 43 is canceled"), mails);
	}
}
