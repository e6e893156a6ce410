/*
 * Exercises tenant accounts through the v3 API. Tenant details come from a JSON file, named after
 * the account, in a temporary folder given by the o365.tenant.data property. tenant writes that
 * file once for the class. clear removes credentials, password rows and O365 schedules before each
 * test and upserts AD user 12. The tests cover adding with a schedule, schedule validation, a full
 * sync and the counts derived from it, schedules kept across a scheduler restart, and the
 * prerequisite check. add posts the account with the tenant password plus any extra fields, and
 * failure reads the field named in the first error.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.ApiCall;
import com.calvodex.servicedesk.setup.util.O365Util;

/** Office 365 accounts through the v3 servlet, with tenant data for the bridge stand-in. */
class O365AccountEntityHandlerTest {

	private static final String ACCOUNT = "admin@contoso.onmicrosoft.com";
	/**
	 * One day in milliseconds, used to place start dates a day ahead or behind.
	 */
	private static final long DAY = 86_400_000L;

	@BeforeAll
	static void tenant() throws Exception {
		Path dir = Files.createTempDirectory("tenants");
		// The file holds the password an add must match, the tenant id and name, two domains, two
		// subscriptions with their service plans, and four users with their licences. The sync
		// test expects three of those users to be stored.
		Files.writeString(dir.resolve(ACCOUNT + ".json"), new JSONObject().put("password", "Tenant@Pass1").put("TenantId", "tid-1").put("TenantName", "Contoso")
				.put("Domain", new JSONArray("[{\"name\":\"contoso.com\"},{\"name\":\"contoso.org\"}]"))
				.put("Subscription", new JSONArray("[{\"AccountSkuId\":\"c:ENTERPRISEPACK\",\"ActiveUnits\":25,\"ConsumedUnits\":3,\"SuspendedUnits\":\"0\",\"WarningUnits\":\"0\","
						+ "\"LockedOutUnits\":\"0\",\"ServicePlans\":[{\"ServiceName\":\"EXCHANGE\",\"ServiceType\":\"Exchange\",\"ServicePlanId\":\"p1\",\"ProvisioningStatus\":\"Success\"},"
						+ "{\"ServiceName\":\"SHAREPOINT\",\"ServiceType\":\"SharePoint\",\"ServicePlanId\":\"p2\",\"ProvisioningStatus\":\"Success\"}]},{\"AccountSkuId\":\"c:POWERBI\","
						+ "\"ActiveUnits\":10,\"ConsumedUnits\":1,\"SuspendedUnits\":\"0\",\"WarningUnits\":\"0\",\"LockedOutUnits\":\"0\",\"ServicePlans\":[{\"ServiceName\":\"BI\","
						+ "\"ServiceType\":\"PowerBI\",\"ServicePlanId\":\"p3\",\"ProvisioningStatus\":\"Success\"}]}]"))
				.put("User", new JSONArray("[{\"ObjectId\":\"o1\",\"UserPrincipalName\":\"admin@contoso.com\",\"AlternateEmailAddresses\":[\"administrator@localhost\"],"
						+ "\"Licenses\":[{\"LicenseName\":\"c:ENTERPRISEPACK\",\"ServicePlanList\":[{\"ServiceName\":\"EXCHANGE\"},{\"ServiceName\":\"SHAREPOINT\"}]},"
						+ "{\"LicenseName\":\"c:POWERBI\",\"ServicePlanList\":[{\"ServiceName\":\"BI\"}]}]},"
						+ "{\"ObjectId\":\"o2\",\"UserPrincipalName\":\"tech@contoso.org\",\"proxyaddresses\":[\"SMTP:tech2@localhost\"],"
						+ "\"Licenses\":[{\"LicenseName\":\"c:ENTERPRISEPACK\",\"ServicePlanList\":[{\"ServiceName\":\"EXCHANGE\"}]}]},"
						+ "{\"ObjectId\":\"o3\",\"UserPrincipalName\":\"boss@contoso.com\",\"ObjectGuId\":\"ab-12\",\"AlternateEmailAddresses\":[\"administrator@localhost\"]},"
						+ "{\"ObjectId\":\"o4\",\"UserPrincipalName\":\"stranger@contoso.com\",\"AlternateEmailAddresses\":[\"nobody@elsewhere\"]}]"))
				.toString());
		// Once set, the property stays set for the rest of the run.
		System.setProperty("o365.tenant.data", dir.toString());
	}

	@BeforeEach
	void clear() throws Exception {
		// Schedules are removed only where the name starts with O365. The MERGE keeps AD user 12
		// with GUID {AB-12} present, whatever earlier tests did.
		sql("DELETE FROM \"Credentials\"", "DELETE FROM \"PasswordInfo\"", "DELETE FROM \"Schedule\" WHERE \"SCHEDULE_NAME\" LIKE 'O365%'",
				"MERGE INTO \"ADUserProps\" (\"USERID\", \"DOMAINID\", \"SAMACCOUNTNAME\", \"DN\", \"OBJECTGUID\") VALUES (12, 1, 'manager', 'cn=manager', '{AB-12}')");
	}

	private static ApiCall add(String fields) throws Exception {
		// fields is spliced in after the protocol, so it must be empty or start with a comma.
		return admin("POST", "/o365_accounts", "{\"o365_account\":{\"username\":\"" + ACCOUNT + "\",\"password\":\"Tenant@Pass1\",\"protocol\":{\"id\":\"1\"}" + fields + "}}");
	}

	private static String failure(ApiCall call) {
		// Reads the field of the first message, which names the input that was refused.
		return call.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field");
	}

	@Test
	void anAccountIsAddedWithItsScheduleATenantOnlyOnceAndItsDeleteRemovesTheSchedule() throws Exception {
		JSONObject account = add(",\"start_date\":{\"value\":" + (System.currentTimeMillis() + DAY) + "},\"frequency\":1").json.getJSONObject("o365_account");
		// A new account takes its tenant name and id from the file and starts in Yet to Sync.
		assertEquals("Contoso:tid-1:Yet to Sync", account.getString("tenant_name") + ":" + account.getString("tenant_id") + ":" + account.getJSONObject("status").getString("name"));
		// The account's schedule_id is the id of the schedule named after the tenant id.
		assertEquals("[" + account.getLong("schedule_id") + "]", column("SELECT \"SCHEDULE_ID\" FROM \"Schedule\" WHERE \"SCHEDULE_NAME\" = 'O365_Tenant_tid-1'").toString());
		// A second add of the same tenant fails on Duplicate tenant, and a wrong password fails on
		// Connection failure.
		assertEquals("Duplicate tenant", failure(add("")));
		assertEquals("Connection failure", failure(admin("POST", "/o365_accounts", "{\"o365_account\":{\"username\":\"" + ACCOUNT + "\",\"password\":\"x\",\"protocol\":{\"id\":\"1\"}}}")));
		assertEquals(200, admin("DELETE", "/o365_accounts/" + account.getString("id"), null).status);
		assertEquals("[]", column("SELECT \"SCHEDULE_ID\" FROM \"Schedule\" WHERE \"SCHEDULE_NAME\" = 'O365_Tenant_tid-1'").toString());
		// The delete clears the scheduler's upcoming runs as well as the schedule row.
		assertFalse(Scheduler.getInstance().getNextRunTimes("O365_Tenant_tid-1", 1).size() > 0);
	}

	@Test
	void theScheduleNeedsBothAFutureStartAndARepeatOfOneTo365Days() throws Exception {
		long tomorrow = System.currentTimeMillis() + DAY;
		// A start date without a repeat is refused, as is a repeat without a start date.
		assertEquals("Repeat(No. of days)", failure(add(",\"start_date\":{\"value\":" + tomorrow + "}")));
		assertEquals("Start Date", failure(add(",\"frequency\":2")));
		// tomorrow minus two days is one day in the past, so the start date is refused.
		assertEquals("Start Date", failure(add(",\"start_date\":{\"value\":" + (tomorrow - 2 * DAY) + "},\"frequency\":2")));
		// 366 is one past the largest repeat allowed, 365 days.
		assertEquals("Repeat No. of Days", failure(add(",\"start_date\":{\"value\":" + tomorrow + "},\"frequency\":366")));
		String id = add(",\"start_date\":{\"value\":" + tomorrow + "},\"frequency\":7").json.getJSONObject("o365_account").getString("id");
		// once its start has passed, the account is still edited
		sql("UPDATE \"O365Account\" SET \"STARTDATE\" = " + (tomorrow - 2 * DAY) + " WHERE \"ACCOUNTID\" = " + id);
		assertEquals(200, admin("PUT", "/o365_accounts/" + id, "{\"o365_account\":{\"frequency\":7}}").status);
		// Clearing both values drops the schedule: the account's SCHEDULE_ID becomes null and the
		// named schedule row is gone.
		admin("PUT", "/o365_accounts/" + id, "{\"o365_account\":{\"start_date\":null,\"frequency\":null}}");
		assertEquals("[null]", column("SELECT \"SCHEDULE_ID\" FROM \"O365Account\" WHERE \"ACCOUNTID\" = " + id).toString());
		assertEquals("[]", column("SELECT \"SCHEDULE_ID\" FROM \"Schedule\" WHERE \"SCHEDULE_NAME\" = 'O365_Tenant_tid-1'").toString());
	}

	@Test
	void syncNowFillsTheTenantMatchesItsUsersInOrderAndCountsUsersPerService() throws Exception {
		String id = add("").json.getJSONObject("o365_account").getString("id");
		admin("PUT", "/o365_accounts/" + id + "/sync_now", null);
		// Each thread named O365FullDiscoveryThread is joined for up to ten seconds, so the sync
		// has finished before its results are read.
		for (Thread sync : Thread.getAllStackTraces().keySet()) {
			if ("O365FullDiscoveryThread".equals(sync.getName())) {
				sync.join(10_000);
			}
		}
		assertEquals("[Success]", column("SELECT s.\"STATUSNAME\" FROM \"O365Account\" a JOIN \"O365AccountStatus\" s ON s.\"STATUSID\" = a.\"STATUSID\"").toString());
		// domain counts the tenant's domains, two in the file.
		assertEquals(2, admin("GET", "/o365_accounts/" + id, null).json.getJSONObject("o365_account").getInt("domain"));
		// Three users are stored, sorted by name, each linked to a local user id. stranger, with
		// only the address nobody@elsewhere, is not among them.
		assertEquals("[admin@contoso.com:1, boss@contoso.com:12, tech@contoso.org:11]", column("SELECT \"USERPRINCIPALNAME\" || ':' || \"USERID\" FROM \"O365Users\" ORDER BY 1").toString());
		// Each count is the number of users licensed for that service: EXCHANGE is held by o1 and
		// o2, SHAREPOINT and BI by o1 alone.
		assertEquals("[{\"service_name\":\"BI\",\"count\":1},{\"service_name\":\"SHAREPOINT\",\"count\":1},{\"service_name\":\"EXCHANGE\",\"count\":2}]",
				admin("GET", "/o365_accounts/" + id + "/fetch_graphdata", null).json.getJSONArray("fetch_graphdata").toString());
		JSONArray licences = admin("GET", "/o365_accounts/" + id + "/o365_account_license_details", null).json.getJSONArray("o365_account_license_details");
		// available_units is active less consumed for ENTERPRISEPACK: 25 - 3 = 22.
		assertEquals("EXCHANGE,SHAREPOINT:2:22", licences.getJSONObject(0).getString("license_services") + ":" + licences.getJSONObject(0).getInt("license_services_count") + ":"
				+ licences.getJSONObject(0).getInt("available_units"));
		String user = column("SELECT \"ID\" FROM \"O365Users\" WHERE \"USERID\" = 1").get(0);
		// The user's services are grouped by licence name, with the part up to the colon dropped,
		// so c:POWERBI becomes POWERBI.
		assertEquals("{\"POWERBI\":[\"BI\"],\"ENTERPRISEPACK\":[\"EXCHANGE\",\"SHAREPOINT\"]}",
				admin("GET", "/o365_users/" + user + "/fetch_user_licenses_services_data", null).json.getJSONObject("fetch_user_licenses_services_data").toString());
		assertEquals(403, ApiCall.call("GET", "/o365_users", "requester-authtoken", null).status);
		// Putting every account into status 2 makes the next sync_now report that a scan is
		// already running.
		sql("UPDATE \"O365Account\" SET \"STATUSID\" = 2");
		assertEquals("A scan of this tenant is running already", admin("PUT", "/o365_accounts/" + id + "/sync_now", null).json.getJSONObject("response_status")
				.getJSONArray("messages").getJSONObject(0).getString("message"));
	}

	private static void restart(String schedules) throws Exception {
		Scheduler.getInstance().stop();
		// Loads the given built-in schedules into a freshly started scheduler.
		Scheduler.getInstance().start(new java.io.ByteArrayInputStream(schedules.getBytes()));
	}

	private static String scheduleId(String name) throws Exception {
		return column("SELECT \"SCHEDULE_ID\" FROM \"Schedule\" WHERE \"SCHEDULE_NAME\" = '" + name + "'").get(0);
	}

	@Test
	void schedulesComeBackAsKeptAfterARestartAndTheTenantsScanTellsTheNextRun() throws Exception {
		String builtIn = "[{\"name\":\"ErrorlogCleanupSchedule\",\"task_class\":\"com.calvodex.servicedesk.asset.task.ErrorlogCleanupScheduleTask\",\"delay_seconds\":3600,"
				+ "\"period_seconds\":86400},{\"name\":\"ADDeltaUserSyncSchedule\",\"task_class\":\"com.calvodex.servicedesk.setup.task.ADDeltaUserSyncTask\","
				+ "\"delay_seconds\":3600,\"period_seconds\":3600}]";
		restart(builtIn);
		// Now is rounded down to whole seconds and three are added. For example, 1000500 ms
		// becomes 1003000, so the first tenant run falls about three seconds ahead on a second
		// boundary.
		long start = (System.currentTimeMillis() / 1000 + 3) * 1000;
		String id = add(",\"start_date\":{\"value\":" + start + "},\"frequency\":1").json.getJSONObject("o365_account").getString("id");
		String scheduler = admin("POST", "/schedulers", "{\"scheduler\":{\"name\":\"Tenant report\",\"schedule_type\":\"days\",\"interval\":1}}").json
				.getJSONObject("scheduler").getString("id");
		// Polls up to 100 times at 50 ms, about five seconds, until the report schedule has a
		// recorded run.
		for (int i = 0; i < 100 && Scheduler.getInstance().getRunTimes("Tenant report").isEmpty(); i++) {
			Thread.sleep(50);
		}
		admin("PUT", "/schedulers/schedule_action_put", "{\"schedule_id\":" + scheduleId("ADDeltaUserSyncSchedule") + ",\"operation\":\"suspend\"}");
		// Renames the built-in cleanup and moves it to every 2 hours, starting a day after start.
		admin("PUT", "/schedulers/" + scheduleId("ErrorlogCleanupSchedule"), "{\"scheduler\":{\"name\":\"Error log purge\",\"schedule_type\":\"hours\",\"interval\":2,"
				+ "\"start_time\":{\"value\":" + (start + DAY) + "}}}");
		restart(builtIn);
		// what was kept stands: the built-in schedules suspended and renamed, and the runs made before
		assertTrue(Scheduler.getInstance().isSuspended("ADDeltaUserSyncSchedule"));
		// The two next runs are 7,200,000 ms apart, which is two hours, and the old name has no
		// runs left.
		assertEquals(List.of(start + DAY, start + DAY + 7_200_000), Scheduler.getInstance().getNextRunTimes("Error log purge", 2));
		assertEquals(List.of(), Scheduler.getInstance().getNextRunTimes("ErrorlogCleanupSchedule", 1));
		// The single history entry is the report run made before the restart.
		assertEquals(1, admin("GET", "/schedulers/schedule_action_get", "{\"id\":" + scheduler + ",\"operation\":\"history\",\"entity\":\"report\"}").json
				.getJSONArray("scheduler").length());
		String name = "O365_Tenant_tid-1";
		// Waits up to 200 polls of 50 ms, about ten seconds, until the tenant schedule has run
		// once and is no longer executing.
		for (int i = 0; i < 200 && (Scheduler.getInstance().getRunTimes(name).isEmpty() || Scheduler.getInstance().isExecuting(name)); i++) {
			Thread.sleep(50);
		}
		assertEquals("[Success:3]", column("SELECT s.\"STATUSNAME\" || ':' || (SELECT COUNT(*) FROM \"O365Users\") FROM \"O365Account\" a "
				+ "JOIN \"O365AccountStatus\" s ON s.\"STATUSID\" = a.\"STATUSID\"").toString());
		long next = Scheduler.getInstance().getNextRunTimes(name, 1).get(0);
		// With a one-day repeat, the run after the first comes exactly one day after start.
		assertEquals(start + DAY, next);
		assertEquals(next, admin("GET", "/o365_accounts/" + id, null).json.getJSONObject("o365_account").getJSONObject("next_sync_time").getLong("value"));
	}

	@Test
	void thePrerequisiteCheckTellsWhatThisMachineHas() throws Exception {
		JSONArray checks = O365Util.getInstance().getO365PrerequisiteCheckData();
		assertEquals(5, checks.length());
		// These expectations hold only on a machine without .NET, and the next line requires a
		// non-Windows one.
		assertTrue(checks.toString().contains("{\"software\":\"DotNet Version\",\"description\":\".NET Framework 4.5 or later\",\"status\":\"false\"}"), checks.toString());
		assertFalse(O365Util.getInstance().getPrimaryPrerequisiteCheck().getBoolean("isWindowsOS"));
	}
}
