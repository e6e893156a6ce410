/*
 * Tests schedulers and the entities that hang on them: maintenance tasks, custom schedules and
 * scan schedules. Changes made through the v3 API are checked both in its replies and directly in
 * the task engine's Scheduler singleton, which is queried by the scheduler's name. Setup clears
 * dependent rows before the Schedule rows they refer to. scheduler creates a schedule with
 * interval 1 and returns its id. action calls the schedule_action_get or schedule_action_put
 * operation. message reads the first status message.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** Schedules through the v3 servlet, as the task engine holds them: schedulers, maintenance tasks, custom and scan schedules. */
class SchedulerHandlerTest {

	@BeforeEach
	void noSchedules() throws Exception {
		// Scan schedules are unlinked rather than deleted, because a test edits scan schedule 1.
		// Every removal comes before the Schedule delete, since these rows refer to schedules.
		sql("DELETE FROM \"MaintenanceDetails\"", "DELETE FROM \"CustomSchedule\"", "UPDATE \"ScanSchedule\" SET \"SCHEDULEID\" = NULL",
				"DELETE FROM \"AdminAuditHistory\"", "DELETE FROM \"Schedule\"");
	}

	private static String scheduler(String name, String type) throws Exception {
		// The name also serves as the key the engine's isSuspended is asked with.
		return admin("POST", "/schedulers", "{\"scheduler\":{\"name\":\"" + name + "\",\"schedule_type\":\"" + type + "\",\"interval\":1}}").json
				.getJSONObject("scheduler").getString("id");
	}

	private static JSONObject action(String method, String operation, String input) throws Exception {
		return admin(method, "/schedulers/" + operation, input).json;
	}

	private static String message(JSONObject result) {
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	@Test
	void aScheduleIsHeldByTheEngineWithItsNextRunsAndIsSuspendedAndResumed() throws Exception {
		String id = scheduler("Every minute", "minutes");
		// its first run is at once: the engine records it
		JSONArray runs = new JSONArray();
		// Polls at most 30 times, 100 ms apart (about 3 s), and stops at the first non-empty
		// history. If no run is recorded, the read at the end of the test throws.
		for (int i = 0; i < 30 && runs.isEmpty(); i++) {
			Thread.sleep(100);
			runs = action("GET", "schedule_action_get", "{\"id\":" + id + ",\"operation\":\"history\",\"entity\":\"maintenance\"}").getJSONArray("scheduler");
		}
		// Asks for three upcoming runs; with a one-minute interval, consecutive runs are 60,000 ms
		// apart.
		JSONArray next = action("GET", "schedule_action_get", "{\"id\":" + id + ",\"operation\":\"schedule_details\",\"occurrences\":3}").getJSONArray("scheduler");
		assertEquals(60_000L, next.getJSONObject(1).getLong("value") - next.getJSONObject(0).getLong("value"));
		assertEquals(3, next.length());
		assertEquals("The schedule is suspended", message(action("PUT", "schedule_action_put", "{\"schedule_id\":" + id + ",\"operation\":\"suspend\"}")));
		assertTrue(Scheduler.getInstance().isSuspended("Every minute"));
		// While suspended, no upcoming runs are returned.
		assertEquals(0, action("GET", "schedule_action_get", "{\"id\":" + id + ",\"operation\":\"schedule_details\"}").getJSONArray("scheduler").length());
		assertEquals("The schedule is resumed", message(action("PUT", "schedule_action_put", "{\"schedule_id\":" + id + ",\"operation\":\"resume\"}")));
		// Setup deleted all schedules, and the test expects no schedule with id 1 to exist
		// afterwards either.
		assertEquals("No such schedule", message(action("PUT", "schedule_action_put", "{\"schedule_id\":1,\"operation\":\"resume\"}")));
		assertEquals("maintenance", runs.getJSONObject(0).getString("entity"));
	}

	@Test
	void aMaintenanceTaskIsEnabledSuspendedAndEditedOnlyWithASchedulerWhileSuspended() throws Exception {
		String scheduler = scheduler("Printers", "days");
		String task = admin("POST", "/maintenances", "{\"maintenance\":{\"name\":\"Clean printers\"}}").json.getJSONObject("maintenance").getString("id");
		// Without a scheduler, both enabling and editing the task are refused with 400.
		assertEquals(400, admin("PUT", "/maintenances/" + task + "/enable", null).status);
		assertEquals(400, admin("PUT", "/maintenances/" + task, "{\"maintenance\":{\"description\":\"all floors\"}}").status);
		// Attaching a scheduler is accepted, after which the task reads state 1.
		assertEquals(200, admin("PUT", "/maintenances/" + task, "{\"maintenance\":{\"scheduler\":{\"id\":" + scheduler + "}}}").status);
		assertEquals(1, admin("GET", "/maintenances/" + task, null).json.getJSONObject("maintenance").getInt("state"));
		assertEquals(200, admin("PUT", "/maintenances/" + task + "/suspend", null).status);
		// Suspending the task suspends the engine's schedule under the scheduler's name.
		assertTrue(Scheduler.getInstance().isSuspended("Printers"));
		assertEquals(200, admin("PUT", "/maintenances/" + task + "/enable", null).status);
		JSONArray history = admin("GET", "/maintenances/" + task + "/history", null).json.getJSONArray("history");
		// The enable just made is the last history entry, so the suspend is the one before it,
		// with a diff from Enabled to Suspended.
		JSONObject suspended = history.getJSONObject(history.length() - 2);
		assertEquals("suspend Enabled Suspended", suspended.getString("operation") + " " + suspended.getJSONArray("diff").getJSONObject(0).getString("previous_value")
				+ " " + suspended.getJSONArray("diff").getJSONObject(0).getString("current_value"));
		// the edit that enabled it shows the scheduler, not the state
		assertFalse(history.toString().contains("{\"name\":\"state\""), history.toString());
	}

	@Test
	void aCustomScheduleIsListedWithItsSchedulerDisabledAndEnabledWithReportNamesInItsHistory() throws Exception {
		String scheduler = scheduler("Nightly", "days");
		String id = admin("POST", "/custom_schedules", "{\"custom_schedule\":{\"name\":\"Mail reports\",\"execution_type\":\"custom_function\",\"arguments\":\"[1]\","
				+ "\"scheduler\":{\"id\":" + scheduler + "}}}").json.getJSONObject("custom_schedule").getString("id");
		// Disabling answers with a message inside custom_schedule rather than in response_status.
		assertEquals("Custom schedule is disabled", admin("PUT", "/custom_schedules/" + id + "/disable", null).json.getJSONObject("custom_schedule").getString("message"));
		JSONObject listed = admin("GET", "/custom_schedules", null).json.getJSONArray("custom_schedules").getJSONObject(0);
		// The listed row shows the disable on both sides: is_enabled is false and the scheduler's
		// status is suspended.
		assertEquals("false suspended", listed.getBoolean("is_enabled") + " " + listed.getJSONObject("scheduler").getString("status"));
		admin("PUT", "/custom_schedules/" + id + "/enable", null);
		// Enabling again resumes the engine schedule named Nightly.
		assertTrue(!Scheduler.getInstance().isSuspended("Nightly"));
		admin("PUT", "/custom_schedules/" + id, "{\"custom_schedule\":{\"arguments\":\"[1,2]\",\"execution_type\":\"script\"}}");
		// Entry 1 of the history is the edit. It shows the execution type by its label and the
		// argument ids by report name, before and after.
		JSONArray diff = admin("GET", "/custom_schedules/" + id + "/history", null).json.getJSONArray("history").getJSONObject(1).getJSONArray("diff");
		assertEquals(List.of("Custom function>Script", "[Assets by site]>[Assets by site,Open requests]"),
				List.of(diff.getJSONObject(0).getString("previous_value") + ">" + diff.getJSONObject(0).getString("current_value"),
						diff.getJSONObject(1).getString("previous_value") + ">" + diff.getJSONObject(1).getString("current_value")));
	}

	@Test
	void theWorkstationScanScheduleIsNamedForAgentlessDevicesInItsHistory() throws Exception {
		String scheduler = scheduler("Scan", "days");
		// Linking scan schedule 1 to a new scheduler writes a history entry that names the scan
		// for agentless devices.
		admin("PUT", "/scan_schedules/1", "{\"scan_schedule\":{\"scheduler\":{\"id\":" + scheduler + "}}}");
		assertEquals("Schedule scan for agentless devices", admin("GET", "/scan_schedules/1/history", null).json.getJSONArray("history").getJSONObject(0)
				.getJSONObject("scan_schedule").getString("name"));
	}
}
