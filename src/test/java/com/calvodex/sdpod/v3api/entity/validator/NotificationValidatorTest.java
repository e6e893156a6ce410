/*
 * Tests notifications and notes under a request through the v3 API. Before each test a GreenMail
 * SMTP server starts on a free port and the outgoing servers and requests are cleared. Attachment
 * 71 is stored with its file on disk, and a new request is created. A send works only after
 * mailServer() stores GreenMail as the outgoing server; without that call the send is refused,
 * which one test checks. Mail counts come from the messages GreenMail received, and the list of
 * notifications comes from the API.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.ApiCall;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** Notifications and notes under a request, through the v3 servlet; mail goes to a local GreenMail server. */
class NotificationValidatorTest {

	/**
	 * Started before and stopped after each test, so no test sees another test's mail.
	 */
	private GreenMail smtp;
	/**
	 * Id of the request created for the current test; every notification and note path is built
	 * under it.
	 */
	private String request;

	@BeforeEach
	void requestAndMailServer() throws Exception {
		// A dynamic port avoids a clash with a port already in use; mailServer() reads the chosen
		// port back.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// MERGE inserts or replaces attachment 71, so setup runs again without a duplicate key.
		sql("DELETE FROM \"OutgoingMailServer\"", "DELETE FROM \"WorkOrder\"", "MERGE INTO \"Attachment\" VALUES (71, 'log.txt', 'att/log.txt')");
		// Writes the file at the path the attachment row points to, so the send can read it and
		// attach it.
		File file = new File(AttachmentUtil.getInstance().getAbsolutePath("att/log.txt"));
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "the log");
		request = admin("POST", "/requests", "{\"request\":{\"subject\":\"Printer jammed\"}}").json.getJSONObject("request").getString("id");
	}

	@AfterEach
	void stop() {
		smtp.stop();
	}

	/**
	 * Must run before any send that should succeed: it points the outgoing server at the GreenMail
	 * port.
	 */
	private void mailServer() throws Exception {
		sql("INSERT INTO \"OutgoingMailServer\" (\"SERVERNAME\", \"PORT\", \"SENDEREMAIL\") VALUES ('localhost', " + smtp.getSmtp().getPort()
				+ ", 'helpdesk@localhost')");
	}

	private ApiCall send(String json) throws Exception {
		return admin("POST", "/requests/" + request + "/notifications", "{\"notification\":" + json + "}");
	}

	private static String failure(ApiCall call) {
		JSONObject message = call.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		// Gives "status_code field", with an empty field when the message has none, as in "4001 ".
		return message.getInt("status_code") + " " + message.optString("field");
	}

	/**
	 * Collects the subjects in the order the API lists them.
	 */
	private List<String> subjects() throws Exception {
		JSONArray list = admin("GET", "/requests/" + request + "/notifications", null).json.getJSONArray("notifications");
		List<String> subjects = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) {
			subjects.add(list.getJSONObject(i).getString("subject"));
		}
		return subjects;
	}

	@Test
	void sendsAMailNotificationWithItsRecipientsAndAttachment() throws Exception {
		mailServer();
		JSONObject sent = send("{\"subject\":\"Printer update\",\"description\":\"On it\",\"to\":[{\"email_id\":\"guest@localhost\"}],"
				+ "\"cc\":[{\"email_id\":\"administrator@localhost\"}],\"attachments\":[{\"id\":71}]}").json.getJSONObject("notification");
		assertEquals("E-Mail", sent.getString("mode"));
		assertEquals("log.txt", sent.getJSONArray("attachments").getJSONObject(0).getString("name"));
		assertEquals("administrator@localhost", sent.getJSONArray("cc").getJSONObject(0).getString("email_id"));
		MimeMessage[] mails = smtp.getReceivedMessages();
		// GreenMail keeps one copy per recipient, so one to address and one cc address give 2
		// messages.
		assertEquals(2, mails.length);
		assertEquals("Printer update", mails[0].getSubject());
		// Part 0 holds the description text and part 1 holds the attachment.
		MimeMultipart parts = (MimeMultipart) mails[0].getContent();
		assertEquals("On it", GreenMailUtil.getBody(parts.getBodyPart(0)));
		assertEquals("log.txt", parts.getBodyPart(1).getFileName());
	}

	@Test
	void refusesWithNoOutgoingServerOrNoRecipientAndDropsSmsCopies() throws Exception {
		// With no outgoing server the send is refused with 4001 and no field.
		assertEquals("4001 ", failure(send("{\"subject\":\"s\",\"to\":[{\"email_id\":\"guest@localhost\"}]}")));
		mailServer();
		assertEquals("4012 to", failure(send("{\"subject\":\"s\"}")));
		// A recipient without email_id counts as no recipient.
		assertEquals("4012 to", failure(send("{\"subject\":\"s\",\"to\":[{\"name\":\"guest\"}]}")));
		JSONObject sms = send("{\"subject\":\"s\",\"mode\":\"SMS\",\"to\":[{\"email_id\":\"guest@localhost\"}],\"cc\":[{\"email_id\":\"x@localhost\"}]}").json
				.getJSONObject("notification");
		// An SMS keeps its to address but drops the cc list.
		assertTrue(sms.getJSONArray("cc").isEmpty());
		// The refused sends were not stored, so only the SMS is listed.
		assertEquals(List.of("s"), subjects());
	}

	@Test
	void aDraftIsNotSentReplacesTheEarlierAndGoesWhenTheMailIsSent() throws Exception {
		mailServer();
		send("{\"subject\":\"Draft 1\",\"is_draft\":true,\"to\":[{\"email_id\":\"guest@localhost\"}]}");
		String second = send("{\"subject\":\"Draft 2\",\"is_draft\":true,\"to\":[{\"email_id\":\"guest@localhost\"}]}").json.getJSONObject("notification")
				.getString("id");
		// The second draft replaced the first.
		assertEquals(List.of("Draft 2"), subjects());
		assertEquals(0, smtp.getReceivedMessages().length);
		// Deleting the only draft leaves room for a new one.
		assertEquals(200, admin("DELETE", "/requests/" + request + "/notifications/" + second, null).status);
		send("{\"subject\":\"Draft 3\",\"is_draft\":true,\"to\":[{\"email_id\":\"guest@localhost\"}]}");
		send("{\"subject\":\"Sent\",\"to\":[{\"email_id\":\"guest@localhost\"}]}");
		// Sending the mail removes the pending Draft 3, so only the sent notification is listed
		// and one mail arrives.
		assertEquals(List.of("Sent"), subjects());
		assertEquals(1, smtp.getReceivedMessages().length);
	}

	@Test
	void addsEditsAndListsNotesWithMentions() throws Exception {
		JSONObject note = admin("POST", "/requests/" + request + "/notes", "{\"request_note\":{\"description\":\"Called @{2}, not @{999}\"}}").json
				.getJSONObject("request_note");
		// @{2} is rendered as @guest and the unknown @{999} is dropped.
		assertEquals("Called @guest, not ", note.getString("description"));
		assertTrue(note.getJSONArray("attachments").isEmpty());
		// The author is the administrator that admin() calls as.
		assertEquals("administrator", note.getJSONObject("added_by").getString("name"));
		// Changes only show_to_requester; the list below shows the change was stored.
		admin("PUT", "/requests/" + request + "/notes/" + note.getString("id"), "{\"request_note\":{\"show_to_requester\":true}}");
		JSONObject listed = admin("GET", "/requests/" + request + "/notes", null).json.getJSONArray("notes").getJSONObject(0);
		assertTrue(listed.getBoolean("show_to_requester"));
	}
}
