/*
 * Calls the user support actions through the MVC layer using API tokens. The seeded requester,
 * technician and administrator get data, while a user without either view role is forwarded to the
 * authorization error page. The last test shows that marking deleted users for anonymization needs
 * both an administrator and the parameters, and that only the deleted user is recorded.
 */
package com.calvodex.sdpod.v3api.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDatabase;
import com.calvodex.servicedesk.mvc.PageCall;

/** The user support actions through the MVC, as the seeded users and one who holds neither view role. */
class UserAPISupportActionTest {

	/**
	 * Forward target expected whenever an action refuses the caller.
	 */
	private static final String AUTH_ERROR = "/jsp/AuthError.jsp";

	@BeforeAll
	static void users() throws Exception {
		// User 31 gets a token but no role, and user 32 is marked DELETED so that anonymization
		// has a deleted user to record.
		TestDatabase.sql("MERGE INTO \"AaaUser\" VALUES (31, 'roleless'), (32, 'gone')", "MERGE INTO \"SDUser\" (\"USERID\", \"STATUS\") VALUES (32, 'DELETED')",
				"MERGE INTO \"APIKey\" VALUES ('roleless-authtoken', 31)");
	}

	private static PageCall call(String path, String user, Map<String, String> params) throws Exception {
		// Tokens follow the pattern user name plus -authtoken, as in roleless-authtoken.
		return PageCall.call(path, user + "-authtoken", params, null);
	}

	@Test
	void userAndServerDetailsAreGivenToTechniciansAndRequestersOnly() throws Exception {
		assertEquals("guest", new JSONObject(call("/UserDCInfo.do", "requester", Map.of()).text()).getJSONArray("user_get").getJSONObject(0).getString("name"));
		assertEquals("IT", new JSONObject(call("/DCInfo.do", "technician", Map.of()).text()).getJSONArray("user_get").getJSONObject(0)
				.getJSONArray("helpdesks").getJSONObject(0).getString("name"));
		assertEquals(AUTH_ERROR, call("/UserDCInfo.do", "roleless", Map.of()).forward);
		assertEquals(AUTH_ERROR, call("/DCInfo.do", "roleless", Map.of()).forward);
	}

	@Test
	void techniciansHelpdesksAreGivenToRequestersOnly() throws Exception {
		// Ids 11 and 2: the second technician is expected with helpdesk IT, and guest with an
		// empty helpdesk list.
		String details = call("/PortalTechnicianHelpdeskDetails.do", "requester", Map.of("userIDs", "11,2")).text();
		assertTrue(details.contains("{\"name\":\"second technician\",\"id\":\"11\",\"helpdesks\":[{\"name\":\"IT\",\"id\":\"1\"}]}"), details);
		assertTrue(details.contains("{\"name\":\"guest\",\"id\":\"2\",\"helpdesks\":[]}"), details);
		// The same action refuses a technician even when given a valid id.
		assertEquals(AUTH_ERROR, call("/PortalTechnicianHelpdeskDetails.do", "technician", Map.of("userIDs", "11")).forward);
	}

	@Test
	void noLicenceCountIsAvailableAndNoUserIsInTwoPortals() throws Exception {
		assertEquals("{\"is_license_avail\":false}", call("/LicenseCountAvailable.do", "roleless", Map.of()).text());
		// For ids 1 and 2, no user is expected to belong to only one portal, so the list is empty.
		assertEquals("{\"user_id\":[]}", call("/UserListExistOnlyinOnePortal.do", "roleless", Map.of("ids", "1,2")).text());
	}

	@Test
	void onlyAnAdministratorsPostMarksDeletedUsersForAnonymization() throws Exception {
		Map<String, String> params = Map.of("user_ids", "32,2", "anonymous_user_map", "{\"32\":\"Anonymous 1\",\"2\":\"Anonymous 2\"}");
		// With no parameters even the administrator is refused, and with parameters the technician
		// is refused.
		assertEquals(AUTH_ERROR, call("/PIIForDeletedUsers.do", "administrator", Map.of()).forward);
		assertEquals(AUTH_ERROR, call("/PIIForDeletedUsers.do", "technician", params).forward);
		assertTrue(call("/PIIForDeletedUsers.do", "administrator", params).text().contains("marked for anonymization"));
		// Both ids were sent, but only 32 is DELETED, so only 32 is recorded, with its own name
		// from the map.
		assertEquals("[32:Anonymous 1]", TestDatabase.column("SELECT \"USERID\" || ':' || \"ANONYMOUSNAME\" FROM \"PIIAnonymization\"").toString());
	}
}
