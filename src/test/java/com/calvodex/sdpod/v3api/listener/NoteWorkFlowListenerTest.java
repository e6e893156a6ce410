/*
 * Tests business rules on request notes, where each rule has one field update action. A helper
 * posts a rule, and each test adds a fresh request and deletes all rules before and after. A note
 * helper sends notes to that request, and each test checks a field of the returned note, showing
 * whether the criteria were met and what the action changed.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Business rules on the notes of a request: criteria met or not, the actions' changes, and who last updated a note. */
class NoteWorkFlowListenerTest {

	/**
	 * Id of the request made before each test, used by the note helper to build its path.
	 */
	private String request;

	/** Adds an enabled business rule of the module; its id. */
	static String rule(String module, String events, String criteria, String fieldUpdates) throws Exception {
		// Events, criteria and field updates are spliced in as raw JSON, so callers pass arrays
		// already serialised. The rule is always named r and the new rule id is returned.
		return admin("POST", "/business_rules", "{\"business_rule\":{\"name\":\"r\",\"module\":\"" + module + "\",\"events\":" + events + ",\"criteria\":"
				+ criteria + ",\"actions\":[{\"action_type\":\"field_update\",\"field_update\":" + fieldUpdates + "}]}}").json.getJSONObject("business_rule")
				.getString("id");
	}

	@BeforeEach
	void request() throws Exception {
		// Rules left by another test or class would otherwise fire on this test's notes.
		sql("DELETE FROM \"WorkFlowRule\"");
		request = admin("POST", "/requests", "{\"request\":{\"subject\":\"VPN down\"}}").json.getJSONObject("request").getString("id");
	}

	@AfterEach
	void noRules() throws Exception {
		// Removing rules again leaves none behind for later tests that use requests.
		sql("DELETE FROM \"WorkFlowRule\"");
	}

	private JSONObject note(String method, String path, String json) throws Exception {
		// The path is appended after /notes, so an empty path creates a note and "/" plus an id
		// edits that note.
		return admin(method, "/requests/" + request + "/notes" + path, "{\"request_note\":" + json + "}").json.getJSONObject("request_note");
	}

	@Test
	void aRuleWhoseCriteriaANoteMeetsSetsItsField() throws Exception {
		// The two criteria are joined by or. The expected results show that matching ignores case:
		// "This is URGENT" meets contains urgent, and "ASAP please" meets starts with asap.
		rule("request_note", "[\"created\",\"edited\"]", "[{\"field\":\"description\",\"condition\":\"contains\",\"value\":\"urgent\"},"
				+ "{\"field\":\"description\",\"condition\":\"starts with\",\"value\":\"asap\",\"logical_operator\":\"or\"}]",
				"[{\"name\":\"show_to_requester\",\"value\":true}]");
		assertTrue(note("POST", "", "{\"description\":\"This is URGENT\"}").getBoolean("show_to_requester"));
		assertTrue(note("POST", "", "{\"description\":\"ASAP please\"}").getBoolean("show_to_requester"));
		JSONObject routine = note("POST", "", "{\"description\":\"routine check\"}");
		assertFalse(routine.getBoolean("show_to_requester"));
		// "routine check" meets neither criterion, but editing it to "urgent after all" meets it
		// on the edited event.
		assertTrue(note("PUT", "/" + routine.getString("id"), "{\"description\":\"urgent after all\"}").getBoolean("show_to_requester"));
	}

	@Test
	void aRuleOnTheNotesOwnRequestMeetsItsNotes() throws Exception {
		// The request id is spliced in unquoted, as a number, and every note of this request meets
		// the rule.
		rule("request_note", "[\"created\"]", "[{\"field\":\"request\",\"condition\":\"is\",\"value\":" + request + "}]", "[{\"name\":\"show_to_requester\",\"value\":true}]");
		assertTrue(note("POST", "", "{\"description\":\"log\"}").getBoolean("show_to_requester"));
	}

	@Test
	void aDescriptionChangedByARuleIsStampedWithTheSystemUser() throws Exception {
		// old.description is the value before the edit, so the rule fires when the edit touches
		// only show_to_requester on a draft note.
		rule("request_note", "[\"edited\"]", "[{\"field\":\"old.description\",\"condition\":\"is\",\"value\":\"draft\"}]",
				"[{\"name\":\"description\",\"value\":\"Reviewed\"}]");
		String id = note("POST", "", "{\"description\":\"draft\"}").getString("id");
		JSONObject edited = note("PUT", "/" + id, "{\"show_to_requester\":true}");
		assertEquals("Reviewed", edited.getString("description"));
		// Because a rule rewrote the description, the note is expected to show System as its last
		// updater rather than the caller.
		assertEquals("System", edited.getJSONObject("last_updated_by").getString("name"));
		// an edit that leaves the description keeps the stamp, whatever it gives
		assertEquals("System", note("PUT", "/" + id, "{\"show_to_requester\":false,\"last_updated_by\":{\"id\":1}}").getJSONObject("last_updated_by")
				.getString("name"));
	}

	@Test
	void rulesSeeWhetherANoteHasAttachments() throws Exception {
		rule("request_note", "[\"created\"]", "[{\"field\":\"has_attachments\",\"condition\":\"is\",\"value\":true}]", "[{\"name\":\"show_to_requester\",\"value\":true}]");
		// One attachment id, 71, meets has_attachments is true, while an empty list does not.
		assertTrue(note("POST", "", "{\"description\":\"log\",\"attachments\":[{\"id\":71}]}").getBoolean("show_to_requester"));
		assertFalse(note("POST", "", "{\"description\":\"no log\",\"attachments\":[]}").getBoolean("show_to_requester"));
	}
}
