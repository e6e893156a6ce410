/*
 * Drives org roles, mobile app security settings, roles, and site and support-group role
 * associations through the v3 API as the administrator. Before each test, roles clears technician
 * unavailability and site role rows and deletes every org role above id 2, so added roles never
 * carry over. add posts an org role with a name and associated entity and returns the new role's
 * id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.ApiCall;
import com.calvodex.servicedesk.TestDatabase;

/** Org roles, mobile app settings, roles and role associations through the v3 servlet. */
class OrgRolesHandlerTest {

	@BeforeEach
	void roles() throws Exception {
		TestDatabase.sql("DELETE FROM \"TechUnavailability\"", "DELETE FROM \"SiteRoleAssociation\"", "DELETE FROM \"OrgRoles\" WHERE \"ORGROLEID\" > 2");
	}

	private static String add(String name, String entity) throws Exception {
		return admin("POST", "/org_roles", "{\"org_role\":{\"name\":\"" + name + "\",\"associated_entity\":\"" + entity + "\"}}").json
				.getJSONObject("org_role").getString("id");
	}

	@Test
	void orgRolesAreListedWithoutTheBuiltInOnesAndAGroupRoleIsDeleted() throws Exception {
		String id = add("Group lead", "GROUP");
		String list = admin("GET", "/org_roles", null).json.getJSONArray("org_roles").toString();
		assertTrue(list.contains("Group lead"));
		// The built-in roles, named $DEPT_HEAD$ and $REPORTING_TO$, are left out of the listing.
		assertFalse(list.contains("$DEPT_HEAD$") || list.contains("$REPORTING_TO$"));
		// Reading org role 1 directly gives status code 4008 in the first message instead of the
		// role.
		assertEquals(4008, admin("GET", "/org_roles/1", null).json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		// Technician 11 names the new role as backup group role.
		TestDatabase.sql("INSERT INTO \"TechUnavailability\" (\"TECHNICIANID\", \"BACKUPGROUPROLEID\") VALUES (11, " + id + ")");
		assertEquals(200, admin("DELETE", "/org_roles/" + id, null).status);
		// The delete succeeds and sets that reference to null, keeping the unavailability row.
		assertEquals("[null]", TestDatabase.column("SELECT \"BACKUPGROUPROLEID\" FROM \"TechUnavailability\"").toString());
		assertEquals("[]", TestDatabase.column("SELECT \"ORGROLEID\" FROM \"OrgRoles\" WHERE \"ORGROLEID\" = " + id).toString());
	}

	@Test
	void theChangeFilterKeepsOnlyRolesOfNeitherDepartmentsNorUsers() throws Exception {
		add("Group lead", "GROUP");
		add("Deputy head", "DEPARTMENT");
		// The change filter keeps the GROUP role and drops the DEPARTMENT one.
		String list = admin("GET", "/org_roles", "{\"list_info\":{\"filter_by\":{\"name\":\"change\"}}}").json.getJSONArray("org_roles").toString();
		assertTrue(list.contains("Group lead"));
		assertFalse(list.contains("Deputy head"));
	}

	@Test
	void mobileSecuritySettingsAreSavedAndReadBack() throws Exception {
		admin("PUT", "/mobile_app_config/save_security_configuration", "{\"mobile_app_security_config\":{\"app_lock\":true,\"session_timeout_minutes\":15}}");
		ApiCall got = admin("GET", "/mobile_app_config/get_security_configuration", null);
		assertEquals(true, got.json.getJSONObject("mobile_app_config").get("app_lock"));
		// The timeout sent as the number 15 reads back as the string "15", while app_lock stays a
		// boolean.
		assertEquals("15", got.json.getJSONObject("mobile_app_config").get("session_timeout_minutes"));
		// the edits are kept in the admin audit history of the settings (common data, id 1)
		org.json.JSONArray history = admin("GET", "/mobile_app_config/1/history", null).json.getJSONArray("history");
		// The newest history entry lists session_timeout_minutes among its changes.
		assertTrue(history.getJSONObject(history.length() - 1).toString().contains("{\"name\":\"session_timeout_minutes\""), history.toString());
	}

	@Test
	void builtInRolesCanNeitherBeEditedNorDeletedAndTheSiteAdminIsNeverDeleted() throws Exception {
		// A row_count of 100 brings every role into one page, so each expected role can be found.
		String list = admin("GET", "/roles", "{\"list_info\":{\"row_count\":100}}").json.getJSONArray("roles").toString();
		// SDAdmin can be neither edited nor deleted, SDSiteAdmin can be edited but not deleted,
		// and EnableCMDB allows both.
		assertTrue(list.contains("{\"can_delete\":false,\"name\":\"SDAdmin\",\"can_edit\":false"), list);
		assertTrue(list.contains("{\"can_delete\":false,\"name\":\"SDSiteAdmin\",\"can_edit\":true"), list);
		assertTrue(list.contains("{\"can_delete\":true,\"name\":\"EnableCMDB\",\"can_edit\":true"), list);
	}

	@Test
	void aRoleHeldInNoSiteShowsTheNoSiteEntryAndAGroupShowsItsSiteName() throws Exception {
		String id = admin("POST", "/site_role_associations", "{\"site_role_association\":{\"role\":{\"id\":\"1\"},\"user\":{\"id\":\"12\"}}}").json
				.getJSONObject("site_role_association").getString("id");
		// An association made without a site shows the site name No site.
		assertEquals("No site", admin("GET", "/site_role_associations/" + id, null).json.getJSONObject("site_role_association").getJSONObject("site").getString("name"));
		// A support-group association reports the group's own site, Head Office for group 1.
		assertEquals("Head Office", admin("POST", "/support_group_role_associations",
				"{\"support_group_role_association\":{\"support_group\":{\"id\":\"1\"},\"role\":{\"id\":\"2\"},\"user\":{\"id\":\"12\"}}}").json
				.getJSONObject("support_group_role_association").getJSONObject("support_group").getJSONObject("site").getString("name"));
	}

	@Test
	void aDepartmentShowsItsOrgRoles() throws Exception {
		// The first org role of department 1 is held by the user named manager.
		assertEquals("manager", admin("GET", "/departments/1", null).json.getJSONObject("department").getJSONArray("org_roles").getJSONObject(0)
				.getJSONObject("user").getString("name"));
	}
}
