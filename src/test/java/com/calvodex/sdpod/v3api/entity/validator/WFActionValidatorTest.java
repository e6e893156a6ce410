/*
 * Tests business rules of the request_note module through the v3 API. Rules are cleared before and
 * after each test, so the list shows only the current test's rule. add() builds a rule from raw
 * JSON fragments for events, criteria and one action. update() builds a field_update action, and
 * refused() gives "status_code field" of the first message.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.ApiCall;

/** Business rules of a module are added, edited, listed and deleted; their events, criteria and actions are checked. */
class WFActionValidatorTest {

	/**
	 * Clears rules both before and after each test, so the list counts of 1 and then 0 hold.
	 */
	@BeforeEach
	@AfterEach
	void noRules() throws Exception {
		sql("DELETE FROM \"WorkFlowRule\"");
	}

	/**
	 * Inserts the fragments as written, so events and criteria must be JSON arrays and action a
	 * JSON object.
	 */
	private static ApiCall add(String events, String criteria, String action) throws Exception {
		return admin("POST", "/business_rules", "{\"business_rule\":{\"name\":\"Rule\",\"module\":\"request_note\",\"events\":" + events + ",\"criteria\":"
				+ criteria + ",\"actions\":[" + action + "]}}");
	}

	private static String refused(ApiCall call) {
		JSONObject message = call.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		return message.getInt("status_code") + " " + message.optString("field");
	}

	/**
	 * Inserts value as raw JSON, so a string needs its own quotes, as in "\"High\"", while true
	 * goes in bare.
	 */
	private static String update(String field, String value) {
		return "{\"action_type\":\"field_update\",\"field_update\":[{\"name\":\"" + field + "\",\"value\":" + value + "}]}";
	}

	@Test
	void aRuleIsAddedEditedListedAndDeleted() throws Exception {
		JSONObject rule = add("[\"created\"]", "[]", update("show_to_requester", "true")).json.getJSONObject("business_rule");
		JSONObject action = rule.getJSONArray("actions").getJSONObject(0);
		assertEquals("request_note", action.getJSONObject("module").getString("name"));
		// The single field update is given order 1.
		assertEquals(1, action.getJSONArray("field_update").getJSONObject(0).getInt("order"));
		String id = rule.getString("id");
		// An edit changes the enabled flag and the events at once; the listed rule shows both.
		assertEquals(200, admin("PUT", "/business_rules/" + id, "{\"business_rule\":{\"is_enabled\":false,\"events\":[\"edited\"]}}").status);
		JSONObject listed = admin("GET", "/business_rules", null).json.getJSONArray("business_rules").getJSONObject(0);
		assertEquals("[\"edited\"]", listed.getJSONArray("events").toString());
		assertEquals(false, listed.getBoolean("is_enabled"));
		assertEquals(200, admin("DELETE", "/business_rules/" + id, null).status);
		assertEquals(0, admin("GET", "/business_rules", null).json.getJSONArray("business_rules").length());
	}

	@Test
	void eventsCriteriaAndActionsMustFitTheModule() throws Exception {
		String setPublic = update("show_to_requester", "true");
		// An empty events array counts as missing events.
		assertEquals("4012 events", refused(add("[]", "[]", setPublic)));
		// approved is not an event of request_note.
		assertEquals("4001 events", refused(add("[\"approved\"]", "[]", setPublic)));
		// colour is not a field of the module.
		assertEquals("4001 criteria", refused(add("[\"created\"]", "[{\"field\":\"colour\",\"condition\":\"is\",\"value\":\"red\"}]", setPublic)));
		// contains is refused for show_to_requester.
		assertEquals("4001 criteria", refused(add("[\"created\"]", "[{\"field\":\"show_to_requester\",\"condition\":\"contains\",\"value\":\"x\"}]", setPublic)));
		// A webhook action is refused here.
		assertEquals("4001 actions", refused(add("[\"created\"]", "[]", "{\"action_type\":\"webhook\",\"webhook\":{\"id\":1}}")));
		assertEquals("4012 field_update", refused(add("[\"created\"]", "[]", "{\"action_type\":\"field_update\",\"field_update\":[]}")));
		assertEquals("4001 sub_type", refused(add("[\"created\"]", "[]", "{\"action_type\":\"field_update\",\"sub_type\":\"if_else\","
				+ "\"field_update\":[{\"name\":\"show_to_requester\",\"value\":true}]}")));
		// priority is refused as a field to update for a note.
		assertEquals("4001 field_update.name", refused(add("[\"created\"]", "[]", update("priority", "\"High\""))));
		// A string is refused as the value of show_to_requester.
		assertEquals("4001 field_update.value", refused(add("[\"created\"]", "[]", update("show_to_requester", "\"maybe\""))));
		// A ${old.description} value is refused for show_to_requester.
		assertEquals("4001 field_update.value", refused(add("[\"created\"]", "[]", update("show_to_requester", "\"${old.description}\""))));
		// Updating description twice in one action is refused with 4014.
		assertEquals("4014 field_update.name", refused(add("[\"created\"]", "[]", "{\"action_type\":\"field_update\",\"field_update\":["
				+ "{\"name\":\"description\",\"value\":\"a\"},{\"name\":\"description\",\"value\":\"b\"}]}")));
		// old. and new. values only where every event is an edit
		assertEquals("4001 criteria", refused(add("[\"created\"]", "[{\"field\":\"old.description\",\"condition\":\"is\",\"value\":\"x\"}]", setPublic)));
		// With only the edited event, old.description is accepted in the criteria and in the
		// update value.
		assertEquals(200, add("[\"edited\"]", "[{\"field\":\"old.description\",\"condition\":\"is\",\"value\":\"x\"}]",
				update("description", "\"${old.description}\"")).status);
	}
}
