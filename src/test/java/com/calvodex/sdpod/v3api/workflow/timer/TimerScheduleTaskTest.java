/*
 * Checks a business rule with a timer on request notes in two steps. First, creating a note must
 * queue a scheduler run about two minutes out, named after the timer's schedule row. Second,
 * running the task by hand must apply the delayed field update and remove that row. Rules and
 * schedules are emptied before and after, so the single schedule row read here belongs to this
 * test.
 */
package com.calvodex.sdpod.v3api.workflow.timer;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.TaskContext;

/** A rule's timer: scheduled after the write with its delay, and its actions run on the record when it comes. */
class TimerScheduleTaskTest {

	@AfterEach
	void noRules() throws Exception {
		// Removing the rule afterwards keeps notes created by later tests from queuing this timer.
		sql("DELETE FROM \"WorkFlowRule\"", "DELETE FROM \"WorkFlowTimerSchedule\"");
	}

	@Test
	void aTimerOfARuleIsScheduledAndRunsItsFieldUpdatesOnTheRecord() throws Exception {
		sql("DELETE FROM \"WorkFlowRule\"", "DELETE FROM \"WorkFlowTimerSchedule\"");
		// The timer waits 2 minutes, then sets show_to_requester to true on the created note.
		admin("POST", "/business_rules", "{\"business_rule\":{\"name\":\"later\",\"module\":\"request_note\",\"events\":[\"created\"],\"actions\":[{\"action_type\":"
				+ "\"timer\",\"timer_action\":{\"initial_delay\":{\"type\":\"minutes\",\"value\":2},\"actions\":[{\"action_type\":\"field_update\","
				+ "\"field_update\":[{\"name\":\"show_to_requester\",\"value\":true}]}]}}]}}");
		String request = admin("POST", "/requests", "{\"request\":{\"subject\":\"VPN down\"}}").json.getJSONObject("request").getString("id");
		String path = "/requests/" + request + "/notes/";
		JSONObject note = admin("POST", path, "{\"request_note\":{\"description\":\"later\"}}").json.getJSONObject("request_note");
		// Right after creation the flag is still false, because the update waits for the timer.
		assertFalse(note.getBoolean("show_to_requester"));
		// The tables were emptied above, so the first row is this note's schedule.
		String schedule = column("SELECT \"SCHEDULEID\" FROM \"WorkFlowTimerSchedule\"").get(0);
		List<Long> next = Scheduler.getInstance().getNextRunTimes("Timer_request_note_" + schedule, 1);
		// The next run should fall 120000 ms from now. The 5000 ms slack covers the time spent
		// between creating the note and this check.
		assertTrue(Math.abs(next.get(0) - System.currentTimeMillis() - 120_000) < 5_000);
		// The task runs at once with a context naming the table and schedule id, so the test does
		// not wait two minutes.
		new TimerScheduleTask().executeTask(new TaskContext(new JSONObject().put("table", "WorkFlowTimerSchedule").put("schedule_id", Long.valueOf(schedule))));
		assertTrue(admin("GET", path + note.getString("id"), null).json.getJSONObject("request_note").getBoolean("show_to_requester"));
		// After the run, the schedule row is gone.
		assertEquals(List.of(), column("SELECT \"SCHEDULEID\" FROM \"WorkFlowTimerSchedule\""));
	}
}
