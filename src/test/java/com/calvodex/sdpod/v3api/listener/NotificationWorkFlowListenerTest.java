/*
 * Tests business rules on a request's notifications against a GreenMail SMTP server started fresh
 * for each test. Each test adds a new request and sends its notifications to a mail server row
 * that points at that local port. The tests show that a notification's type selects the rule
 * event, and how the set, append, remove and clear field updates act on cc. They also show that
 * old and current field references fill in the description, and that a rule which empties the
 * recipients cancels the send with a 400 and stores nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.sdpod.v3api.listener.NoteWorkFlowListenerTest.rule;
import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.ApiCall;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/** Business rules on the notifications of a request: their events by type, their field updates, and a send they cancel. */
class NotificationWorkFlowListenerTest {

	/**
	 * Started in the setup and stopped after each test, on a port chosen at start.
	 */
	private GreenMail smtp;
	private String request;

	@BeforeEach
	void requestAndMailServer() throws Exception {
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// The only outgoing server row points at the GreenMail port, so mail sent by the request
		// is captured there.
		sql("DELETE FROM \"WorkFlowRule\"", "DELETE FROM \"OutgoingMailServer\"", "INSERT INTO \"OutgoingMailServer\" (\"SERVERNAME\", \"PORT\", \"SENDEREMAIL\") "
				+ "VALUES ('localhost', " + smtp.getSmtp().getPort() + ", 'helpdesk@localhost')");
		request = admin("POST", "/requests", "{\"request\":{\"subject\":\"VPN down\"}}").json.getJSONObject("request").getString("id");
	}

	@AfterEach
	void stop() throws Exception {
		smtp.stop();
		sql("DELETE FROM \"WorkFlowRule\"");
	}

	private ApiCall send(String subject, String type, String cc) throws Exception {
		// The description is always Dear guest and the to list is always guest@localhost. cc is
		// raw JSON, so callers pass "[]" for none.
		return admin("POST", "/requests/" + request + "/notifications", "{\"notification\":{\"subject\":\"" + subject + "\",\"description\":\"Dear guest\",\"type\":\""
				+ type + "\",\"to\":[{\"email_id\":\"guest@localhost\"}],\"cc\":" + cc + "}}");
	}

	private static String when(String subject) {
		// Exact-subject criteria let several rules coexist, each firing only for the subject its
		// check sends.
		return "[{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"" + subject + "\"}]";
	}

	@Test
	void aRuleThatLeavesNoRecipientCancelsTheSendWithItsReason() throws Exception {
		// set_value with an empty list empties to. A reply is expected to raise the SENT_BY_TECH
		// event, and no cc is given.
		rule("notification", "[\"SENT_BY_TECH\"]", "[{\"field\":\"subject\",\"condition\":\"contains\",\"value\":\"test\"}]",
				"[{\"name\":\"to\",\"value\":\"[]\",\"update_config\":{\"operation\":\"set_value\"}}]");
		ApiCall cancelled = send("A test mail", "reply", "[]");
		assertEquals(400, cancelled.status);
		assertEquals("The notification was not sent: a business rule left it with no recipient",
				cancelled.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
		// The cancelled notification must not be stored.
		assertEquals(List.of(), column("SELECT \"SUBJECT\" FROM \"Notification\" WHERE \"SUBJECT\" = 'A test mail'"));
		// mailed to the to and the bcc recipients
		assertEquals(200, admin("POST", "/requests/" + request + "/notifications", "{\"notification\":{\"subject\":\"VPN status\",\"description\":\"Dear guest\","
				+ "\"type\":\"reply\",\"to\":[{\"email_id\":\"guest@localhost\"}],\"bcc\":[{\"email_id\":\"audit@localhost\"}]}}").status);
		// Waits up to 5000 ms for two messages, one to the to recipient and one to the bcc
		// recipient.
		smtp.waitForIncomingEmail(5000, 2);
		assertEquals(2, smtp.getReceivedMessages().length);
		assertEquals("VPN status", smtp.getReceivedMessages()[0].getSubject());
	}

	@Test
	void theEventOfANotificationComesFromItsType() throws Exception {
		// The empty criteria match every notification, so only the event decides, and only the
		// forward type raises FORWARD.
		rule("notification", "[\"FORWARD\"]", "[]", "[{\"name\":\"cc\",\"value\":\"[{\\\"email_id\\\":\\\"boss@localhost\\\"}]\","
				+ "\"update_config\":{\"operation\":\"append_value\"}}]");
		assertEquals("[{\"email_id\":\"boss@localhost\"}]", send("Fw: VPN", "forward", "[]").json.getJSONObject("notification").getJSONArray("cc").toString());
		assertEquals("[]", send("Re: VPN", "reply", "[]").json.getJSONObject("notification").getJSONArray("cc").toString());
	}

	@Test
	void fieldUpdatesSetAppendRemoveAndClearValuesAndKeepOrCopyFields() throws Exception {
		// These strings carry escaped quotes because they sit inside a JSON string value in the
		// rule.
		String a = "{\\\"email_id\\\":\\\"a@localhost\\\"}";
		String b = "{\\\"email_id\\\":\\\"b@localhost\\\"}";
		for (String[] op : new String[][] { { "set", "set_value", "[" + b + "]" }, { "append", "append_value", "[" + a + "," + b + "]" },
				{ "remove", "remove_value", "[" + a + "]" }, { "clear", "remove_all", "[]" } }) {
			// A list is passed as a quoted string, while the clear rule gets a bare [] as its
			// value.
			rule("notification", "[\"SENT_BY_TECH\"]", when(op[0]), "[{\"name\":\"cc\",\"value\":" + (op[2].equals("[]") ? "[]" : "\"" + op[2] + "\"") + ",\"update_config\":{\"operation\":\"" + op[1] + "\"}}]");
		}
		rule("notification", "[\"SENT_BY_TECH\"]", when("keep"), "[{\"name\":\"description\",\"value\":\"${old.description}\"}]");
		rule("notification", "[\"SENT_BY_TECH\"]", when("copy"), "[{\"name\":\"description\",\"value\":\"$(subject)\"}]");
		String given = "[{\"email_id\":\"a@localhost\"}]";
		// Given cc a: set gives b, append of a and b gives a and b without a second a, remove of a
		// leaves none, and clear leaves none.
		assertEquals("[\"b@localhost\"]", cc(send("set", "reply", given)));
		assertEquals("[\"a@localhost\",\"b@localhost\"]", cc(send("append", "reply", given)));
		assertEquals("[]", cc(send("remove", "reply", given)));
		assertEquals("[]", cc(send("clear", "reply", given)));
		// ${old.description} brings back the description as given, Dear guest, and $(subject)
		// copies the subject, copy.
		assertEquals("Dear guest", send("keep", "reply", given).json.getJSONObject("notification").getString("description"));
		assertEquals("copy", send("copy", "reply", given).json.getJSONObject("notification").getString("description"));
	}

	private static String cc(ApiCall call) {
		// Reduces the cc objects to their email ids so results compare as short JSON strings.
		org.json.JSONArray emails = new org.json.JSONArray();
		call.json.getJSONObject("notification").getJSONArray("cc").forEach(c -> emails.put(((JSONObject) c).getString("email_id")));
		return emails.toString();
	}
}
