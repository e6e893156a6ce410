/*
 * Checks mail server settings through the v3 API: only the administrator reaches them, a saved
 * password is never returned, and each edit appears in the history as labelled diffs. diff picks
 * one field's entry from a history record. An outgoing and an incoming server are each added,
 * edited and deleted. The incoming server's audit rows are then read straight from the database.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.sdpod.v3api.ApiCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Mail settings through the v3 servlet: their history's labels, and passwords never shown. */
class MailHandlerTest {

	/**
	 * Scans the record's diff array for the field name and returns the first match, or null when
	 * that record changed no such field.
	 */
	private static JSONObject diff(JSONArray history, int entry, String field) {
		JSONArray diffs = history.getJSONObject(entry).getJSONArray("diff");
		for (int i = 0; i < diffs.length(); i++) {
			if (field.equals(diffs.getJSONObject(i).getJSONObject("field").getString("name"))) {
				return diffs.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	void savesMailSettingsAndShowsTheirHistoryLabelled() throws Exception {
		assertEquals(403, call("GET", "/outgoing_mail_servers", "requester-authtoken", null).status);
		JSONObject out = admin("POST", "/outgoing_mail_servers", "{\"outgoing_mail_server\":{\"server_name\":\"localhost\",\"port\":3025,"
				+ "\"sender_email\":\"helpdesk@localhost\",\"password\":\"secret\"}}").json.getJSONObject("outgoing_mail_server");
		assertTrue(out.isNull("password"));
		String id = out.getString("id");
		admin("PUT", "/outgoing_mail_servers/" + id, "{\"outgoing_mail_server\":{\"password\":\"other\",\"port\":2525}}");
		JSONArray history = admin("GET", "/outgoing_mail_servers/" + id + "/history", null).json.getJSONArray("history");
		// History entries come in creation order: entry 0 is the add and entry 1 the edit.
		assertEquals("add", history.getJSONObject(0).getString("operation"));
		assertEquals("Outgoing mail server", history.getJSONObject(0).getJSONObject("entity").getString("display_name"));
		JSONObject port = diff(history, 1, "port");
		assertEquals("Port", port.getJSONObject("field").getString("display_name"));
		assertEquals("3025>2525", port.getString("previous_value") + ">" + port.getString("current_value"));
		JSONObject password = diff(history, 1, "password");
		assertEquals("password", password.getJSONObject("field").getString("name"));
		// A password diff has no previous value, and its new value shows only as Updated.
		assertFalse(password.has("previous_value"));
		assertEquals("Updated", password.getString("current_value"));

		String in = admin("POST", "/incoming_mail_servers", "{\"incoming_mail_server\":{\"server_name\":\"imap.local\",\"mail_schedule\":false}}").json
				.getJSONObject("incoming_mail_server").getString("id");
		admin("PUT", "/incoming_mail_servers/" + in, "{\"incoming_mail_server\":{\"mail_schedule\":true,\"reason\":3,\"move_mails_result\":9}}");
		JSONArray labels = admin("GET", "/incoming_mail_servers/" + in + "/history", null).json.getJSONArray("history");
		// Three fields were sent but the diff holds two, so move_mails_result is not among the
		// changes listed.
		assertEquals(2, labels.getJSONObject(1).getJSONArray("diff").length());
		// Values are shown as labels: mail_schedule true reads Started, and reason 3 reads as the
		// text asserted next.
		assertEquals("Started", diff(labels, 1, "mail_schedule").getString("current_value"));
		assertEquals("Stopped on an error", diff(labels, 1, "reason").getString("current_value"));
		admin("DELETE", "/incoming_mail_servers/" + in, null);
		// After the delete, the audit table still holds just the add and the edit for this server.
		assertEquals(java.util.List.of("add", "edit"), com.calvodex.servicedesk.TestDatabase.column("SELECT \"OPERATION\" FROM \"AdminAuditHistory\" "
				+ "WHERE \"MODULE\" = 'incoming_mail_server' AND \"ENTITYID\" = " + in + " ORDER BY \"HISTORYID\""));
		admin("DELETE", "/outgoing_mail_servers/" + id, null);
	}
}
