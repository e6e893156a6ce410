/*
 * Exercises the backup approver endpoints, and the schedule task that hands pending approvals to
 * backups, through ApiCall against a TestDatabase. Before every test, all backup configs are
 * removed, approval scope is set to Site, and a Branch site with department 2 and user 13 in it is
 * upserted. period() writes a config's window as offsets from the current clock. failure() reduces
 * a refusal to its status code and field, so validator results compare as short strings, and
 * list() flattens a listing into user>backup pairs. Tests that move the guest to another
 * department put him back themselves, since the setup resets user 13's department but not the
 * guest's.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.sdpod.v3api.ApiCall.call;
import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.ApiCall;
import com.calvodex.servicedesk.helpdesk.util.task.BackupApproverScheduleTask;

/** Backup approvers through the v3 servlet, and the task that moves pending approvals to them. */
class BackupApproverHandlerTest {

	/**
	 * Both constants are in milliseconds, matching the epoch times that period() sends.
	 */
	private static final long HOUR = 3_600_000L;
	private static final long DAY = 24 * HOUR;

	@BeforeEach
	void noConfigs() throws Exception {
		// MERGE makes the Branch rows safe to upsert again. It also returns user 13 to department
		// 2 after the listing test has moved him.
		sql("DELETE FROM \"BackupApproverDetails\"", "UPDATE \"ApprovalConfig\" SET \"PARAMVALUE\" = 'Site'",
				"MERGE INTO \"SiteDefinition\" (\"SITEID\", \"SITENAME\") VALUES (2, 'Branch')", "MERGE INTO \"DepartmentDefinition\" VALUES (2, 'Branch staff', 2, FALSE)",
				"MERGE INTO \"AaaUser\" VALUES (13, 'branch user')", "MERGE INTO \"UserDepartment\" VALUES (13, 2)",
				"MERGE INTO \"SDUser\" (\"USERID\", \"FIRSTNAME\") VALUES (13, 'branch user')");
	}

	/**
	 * For example, period(-HOUR, DAY) starts an hour ago and ends a day ahead, so that config is
	 * already running when it is added.
	 */
	private static String period(long from, long to) {
		long now = System.currentTimeMillis();
		return "\"from\":{\"value\":" + (now + from) + "},\"to\":{\"value\":" + (now + to) + "}";
	}

	private static ApiCall add(String token, String json) throws Exception {
		return call("POST", "/backup_approvers", token, "{\"backup_approver\":{" + json + "}}");
	}

	/**
	 * Gives strings such as "4001 from". optString yields an empty field when none is named,
	 * leaving just the code and a space.
	 */
	private static String failure(ApiCall call) {
		JSONObject message = call.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		return message.getInt("status_code") + " " + message.optString("field");
	}

	private static String id(ApiCall call) {
		return call.json.getJSONObject("backup_approver").getString("id");
	}

	/**
	 * A null filter sends no input at all, which is the same as an unfiltered list.
	 */
	private static List<String> list(String token, String filter) throws Exception {
		JSONArray list = call("GET", "/backup_approvers", token, filter == null ? null : "{\"list_info\":{\"filter_by\":{\"name\":\"" + filter + "\"}}}").json
				.getJSONArray("backup_approvers");
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) {
			rows.add(list.getJSONObject(i).getJSONObject("user").getString("name") + ">" + list.getJSONObject(i).getJSONObject("backup_user").getString("name"));
		}
		return rows;
	}

	@Test
	void configsAreAddedShownAndDeletedBeforeTheyStart() throws Exception {
		// Starts in 7 days, so the config is upcoming and can still be deleted.
		ApiCall nextWeek = add("administrator-authtoken", "\"user\":{\"id\":11},\"backup_user\":{\"id\":1}," + period(7 * DAY, 9 * DAY));
		// No backup is given here, yet the shown backup is "manager".
		ApiCall today = add("administrator-authtoken", "\"user\":{\"id\":11}," + period(-HOUR, DAY));
		JSONObject shown = admin("GET", "/backup_approvers/" + id(today), null).json.getJSONObject("backup_approver");
		assertEquals("manager progress", shown.getJSONObject("backup_user").getString("name") + " " + shown.getString("status"));
		assertEquals(shown.getJSONObject("user").getString("image_token"), shown.getJSONObject("backup_user").getString("image_token"));
		assertEquals("upcoming", admin("GET", "/backup_approvers/" + id(nextWeek), null).json.getJSONObject("backup_approver").getString("status"));
		// The running config cannot be deleted, and the refusal names the id.
		assertEquals("4001 id", failure(admin("DELETE", "/backup_approvers/" + id(today), null)));
		assertEquals(200, admin("DELETE", "/backup_approvers/" + id(nextWeek), null).status);
	}

	@Test
	void theValidatorRefusesBadPeriodsClashesAndChangesOfARunningOrExpiredConfig() throws Exception {
		// The window ends before it starts.
		assertEquals("4001 from", failure(add("administrator-authtoken", "\"user\":{\"id\":11},\"backup_user\":{\"id\":1}," + period(2 * DAY, DAY))));
		// A user cannot be his own backup.
		assertEquals("4001 backup_user", failure(add("administrator-authtoken", "\"user\":{\"id\":1},\"backup_user\":{\"id\":1}," + period(DAY, 2 * DAY))));
		String running = id(add("administrator-authtoken", "\"user\":{\"id\":11},\"backup_user\":{\"id\":12}," + period(-HOUR, DAY)));
		// User 11 already has a running config that overlaps this window.
		assertEquals("4008 user", failure(add("administrator-authtoken", "\"user\":{\"id\":11},\"backup_user\":{\"id\":1}," + period(HOUR, 2 * HOUR))));
		// User 11 is away, so he cannot stand in as a backup.
		assertEquals("4008 backup_user", failure(add("administrator-authtoken", "\"user\":{\"id\":1},\"backup_user\":{\"id\":11}," + period(HOUR, 2 * HOUR))));
		// The backup of a running config cannot be changed, and the refusal names "from".
		// Extending its end date on the next call is allowed.
		assertEquals("4009 from", failure(admin("PUT", "/backup_approvers/" + running, "{\"backup_approver\":{\"backup_user\":{\"id\":1}}}")));
		assertEquals(200, admin("PUT", "/backup_approvers/" + running, "{\"backup_approver\":{\"to\":{\"value\":" + (System.currentTimeMillis() + 2 * DAY)
				+ "}}}").status);
		// Moves every config to epoch 0 to 1 ms, so the running one has now expired.
		sql("UPDATE \"BackupApproverDetails\" SET \"TODATE\" = 1, \"FROMDATE\" = 0");
		assertEquals(400, admin("PUT", "/backup_approvers/" + running, "{\"backup_approver\":{\"comments\":\"late\"}}").status);
	}

	@Test
	void anActiveConfigIsCancelledOnceAndThenStays() throws Exception {
		String upcoming = id(add("administrator-authtoken", "\"user\":{\"id\":11},\"backup_user\":{\"id\":12}," + period(DAY, 2 * DAY)));
		// An upcoming config cannot be cancelled. Only the running one below can.
		assertEquals(403, admin("PUT", "/backup_approvers/" + upcoming + "/_cancel", "{\"backup_approver\":{}}").status);
		String running = id(add("administrator-authtoken", "\"user\":{\"id\":1},\"backup_user\":{\"id\":11}," + period(-HOUR, HOUR)));
		assertEquals(200, admin("PUT", "/backup_approvers/" + running + "/_cancel", null).status);
		JSONObject cancelled = admin("GET", "/backup_approvers/" + running, null).json.getJSONObject("backup_approver");
		assertEquals("true administrator", cancelled.getBoolean("is_cancelled") + " " + cancelled.getJSONObject("cancelled_by").getString("name"));
		// Once cancelled, the config refuses further edits with 403.
		assertEquals(403, admin("PUT", "/backup_approvers/" + running, "{\"backup_approver\":{\"comments\":\"back\"}}").status);
	}

	@Test
	void checkAvailabilityNamesTheApproversAway() throws Exception {
		// User 11 is away, with user 13 as backup. The SDUser row for user 13 sets only a first
		// name.
		add("administrator-authtoken", "\"user\":{\"id\":11},\"backup_user\":{\"id\":13}," + period(-HOUR, DAY));
		JSONObject availability = admin("PUT", "/backup_approvers/check_availability", "{\"approvers\":[{\"id\":11},{\"id\":1}]}").json
				.getJSONObject("backup_approver");
		// User 11 is reported as away, and his backup, user 13, is listed under no email. User 1
		// appears in neither list.
		assertEquals("[\"second technician\"] [\"branch user\"]", availability.getJSONArray("unavailable_approvers_info") + " "
				+ availability.getJSONArray("backup_approvers_no_email_info"));
	}

	@Test
	void listsFollowTheFilterAndTheRequestersListingScope() throws Exception {
		add("administrator-authtoken", "\"user\":{\"id\":11},\"backup_user\":{\"id\":12}," + period(DAY, 2 * DAY));
		add("administrator-authtoken", "\"user\":{\"id\":1},\"backup_user\":{\"id\":11}," + period(3 * DAY, 4 * DAY));
		add("administrator-authtoken", "\"user\":{\"id\":13},\"backup_user\":{\"id\":2}," + period(DAY, 2 * DAY));
		String old = id(add("administrator-authtoken", "\"user\":{\"id\":11},\"backup_user\":{\"id\":1}," + period(5 * DAY, 6 * DAY)));
		// Moves this one config into the past, so it shows only under the expired filter.
		sql("UPDATE \"BackupApproverDetails\" SET \"FROMDATE\" = 0, \"TODATE\" = 1 WHERE \"BACKUP_CONFIG_ID\" = " + old);
		// The technician token acts as user 11. Active lists his own current configs, and
		// assignments lists those in which he is the backup.
		assertEquals(List.of("second technician>manager"), list("technician-authtoken", "myactive_backup_approvers"));
		assertEquals(List.of("second technician>administrator"), list("technician-authtoken", "myexpired_backup_approvers"));
		assertEquals(List.of("administrator>second technician"), list("technician-authtoken", "backup_approver_assignments"));
		// the guest's site is the head office: the branch user's config is out of his listing by site, in by department
		assertEquals(List.of(), list("requester-authtoken", "backup_approver_assignments"));
		sql("UPDATE \"ApprovalConfig\" SET \"PARAMVALUE\" = 'Department'");
		assertEquals(List.of(), list("requester-authtoken", "backup_approver_assignments"));
		sql("UPDATE \"UserDepartment\" SET \"DEPTID\" = 1 WHERE \"USERID\" = 13");
		// With user 13 moved into the guest's department 1, user 13's config enters the listing by
		// department.
		assertEquals(List.of("branch user>guest"), list("requester-authtoken", "backup_approver_assignments"));
		sql("UPDATE \"UserDepartment\" SET \"DEPTID\" = 2 WHERE \"USERID\" = 13");
		// the full list by department: both sides in the guest's department
		assertEquals(List.of("second technician>manager", "administrator>second technician", "second technician>administrator"), list("requester-authtoken", null));
		// The total count endpoint is only checked for a 200 status.
		assertEquals(200, call("GET", "/backup_approvers/_total_count", "requester-authtoken", null).status);
		// by site, the guest's own site having no technicians
		sql("UPDATE \"ApprovalConfig\" SET \"PARAMVALUE\" = 'Site'", "MERGE INTO \"SiteDefinition\" (\"SITEID\", \"SITENAME\") VALUES (3, 'Annex')",
				"MERGE INTO \"DepartmentDefinition\" VALUES (3, 'Annex staff', 3, FALSE)", "UPDATE \"UserDepartment\" SET \"DEPTID\" = 3 WHERE \"USERID\" = 2");
		try {
			assertEquals(List.of(), list("requester-authtoken", null));
			assertEquals(200, call("GET", "/backup_approvers/_allowed_values", "requester-authtoken", "{\"field\":\"backup_user\"}").status);
		} finally {
			// Restores the guest to department 1 even if an assertion fails, because the per-test
			// setup does not.
			sql("UPDATE \"UserDepartment\" SET \"DEPTID\" = 1 WHERE \"USERID\" = 2");
		}
		// a list without input, and the user picker under the handler's rules: a requester picks himself
		assertEquals(200, call("GET", "/backup_approvers", "requester-authtoken", null).status);
		// Under the handler's rules, the only user a requester may pick is himself.
		assertEquals("[{\"name\":\"guest\",\"id\":\"2\"}]", call("GET", "/backup_approvers/_allowed_values", "requester-authtoken", "{\"field\":\"user\"}").json
				.getJSONArray("_allowed_values").toString());
	}

	@Test
	void theTaskMovesPendingApprovalsOfApproversAwayToTheirBackups() throws Exception {
		// Approval 903 is pending (status 2) and 904 has status 3. User 11 approves both.
		sql("DELETE FROM \"PurchaseOrder\"", "INSERT INTO \"PurchaseOrder\" (\"PURCHASEORDERID\", \"NAME\") VALUES (901, 'Racks')",
				"INSERT INTO \"PurchaseApprovalLevel\" (\"LEVELID\", \"PURCHASEORDERID\", \"LEVELNO\", \"STATUSID\") VALUES (902, 901, 1, 2)",
				"INSERT INTO \"PurchaseApproval\" (\"APPROVALID\", \"LEVELID\", \"APPROVERID\", \"STATUSID\") VALUES (903, 902, 11, 2), (904, 902, 11, 3)");
		add("administrator-authtoken", "\"user\":{\"id\":11},\"backup_user\":{\"id\":12}," + period(-HOUR, DAY));
		// Runs the task directly, with a context built from null.
		new BackupApproverScheduleTask().executeTask(new TaskContext(null));
		// Only the status 2 approval moves to backup 12. The one with status 3 stays with user 11.
		assertEquals(List.of("12", "11"), column("SELECT \"APPROVERID\" FROM \"PurchaseApproval\" ORDER BY \"APPROVALID\""));
	}
}
