/*
 * Tests sites, their settings modes and contact details through the v3 API. The test database is
 * opened once before all tests. editSite2() sends a settings edit to site 2 and returns the field
 * of the first refusal. contact() posts a contact for the organization Acme and returns "added" or
 * the refusal text.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.ApiCall;
import com.calvodex.servicedesk.TestDatabase;

/** Sites and contact details through the v3 servlet, with their validators. */
class SiteEntityValidatorTest {

	@BeforeAll
	static void open() throws Exception {
		// Opens the shared test database once for every test in this class.
		TestDatabase.open();
	}

	private static String failedField(ApiCall call) {
		// Gives "" when the response's first message names no field.
		return call.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("field");
	}

	/**
	 * Returns "" on success too, so each call site only checks the field that was refused.
	 */
	private static String editSite2(String settings) throws Exception {
		return failedField(admin("PUT", "/sites/2", "{\"site\":{\"settings\":" + settings + "}}"));
	}

	@Test
	void aSiteIsAddedWithTheDefaultSettings() throws Exception {
		ApiCall added = admin("POST", "/sites", "{\"site\":{\"name\":\"Plant\",\"country\":\"Germany\"}}");
		// A new site gets holidays in refer mode and departments in custom mode without asking for
		// them.
		assertEquals("{\"mode\":\"refer\"}", added.json.getJSONObject("site").getJSONObject("settings").getJSONObject("holidays").toString());
		assertEquals("custom", added.json.getJSONObject("site").getJSONObject("settings").getJSONObject("departments").getString("mode"));
	}

	@Test
	void eachSettingsModeAndReferredSiteIsChecked() throws Exception {
		// Site 2 may not refer its holidays to itself.
		assertEquals("settings.holidays", editSite2("{\"holidays\":{\"mode\":\"refer\",\"site\":{\"id\":2}}}"));
		// A reference to site 1 is refused for departments.
		assertEquals("settings.departments", editSite2("{\"departments\":{\"mode\":\"refer\",\"site\":{\"id\":1}}}"));
		// The refusal is on sla, though technicians is given in custom mode in the same edit.
		assertEquals("settings.sla", editSite2("{\"sla\":{\"mode\":\"refer\",\"site\":{\"id\":1}},\"technicians\":{\"mode\":\"custom\"}}"));
		// Holidays in custom mode together with departments in copy mode are accepted.
		assertEquals(200, admin("PUT", "/sites/2", "{\"site\":{\"settings\":{\"holidays\":{\"mode\":\"custom\"},\"departments\":{\"mode\":\"copy\"}}}}").status);
		// the settings given are merged into the stored ones
		admin("PUT", "/sites/2", "{\"site\":{\"settings\":{\"sla\":{\"mode\":\"custom\"},\"technicians\":{\"mode\":\"custom\"},\"groups\":{\"mode\":\"custom\"}}}}");
		// The holidays mode set two edits earlier survived an edit that did not name holidays.
		assertEquals("custom", admin("GET", "/sites/2", null).json.getJSONObject("site").getJSONObject("settings").getJSONObject("holidays").getString("mode"));
	}

	@Test
	void theCountryMustBeOneListed() throws Exception {
		// Atlantis is not among the listed countries.
		assertEquals("country", failedField(admin("POST", "/sites", "{\"site\":{\"name\":\"Nowhere\",\"country\":\"Atlantis\"}}")));
	}

	private static String contact(String fields) throws Exception {
		ApiCall call = admin("POST", "/contact_collections", "{\"contact_collection\":{\"organization\":\"Acme\"," + fields + "}}");
		// Reads the refusal text rather than the field, since the contact rules share fields.
		return call.status == 200 ? "added" : call.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	@Test
	void contactDetailsFollowThePhoneCountryStateAndAdminEmailRules() throws Exception {
		// A 10-character phone number is accepted.
		assertEquals("added", contact("\"email_id\":\"administrator@localhost\",\"phone_number\":\"0123456789\",\"country\":1"));
		// A comma-separated list whose two addresses differ only in case is accepted.
		assertEquals("added", contact("\"email_id\":\"Administrator@Localhost, administrator@localhost\",\"country\":1"));
		// Country 2 is accepted with state 1, while country 1 is refused with a state below.
		assertEquals("added", contact("\"email_id\":\"administrator@localhost\",\"country\":2,\"state\":1"));
		// Five characters fall short of the ten-character minimum.
		assertEquals("Give a phone number of at least 10 characters", contact("\"email_id\":\"administrator@localhost\",\"phone_number\":\"12345\",\"country\":1"));
		assertEquals("Give the state, for the United States", contact("\"email_id\":\"administrator@localhost\",\"country\":2"));
		assertEquals("Give one of the states listed", contact("\"email_id\":\"administrator@localhost\",\"country\":2,\"state\":99"));
		assertEquals("Give one of the countries listed; a state is given only for the United States", contact("\"email_id\":\"administrator@localhost\",\"country\":1,\"state\":1"));
		assertEquals("Give one of the countries listed; a state is given only for the United States", contact("\"email_id\":\"administrator@localhost\",\"country\":99"));
		// guest is not an administrator of the organization.
		assertEquals("Give the e-mail address of an administrator of the organization", contact("\"email_id\":\"guest@localhost\",\"country\":1"));
	}
}
