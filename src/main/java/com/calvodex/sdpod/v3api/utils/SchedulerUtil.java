package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The schedules of the scheduler entity (Schedule: name, type once/minutes/hours/days, interval,
 * start time, status) as the task engine holds them, by name: no task of their own, so the engine
 * records their runs for the records (maintenance tasks, custom schedules) that use them.
 */
public class SchedulerUtil {

	private static final SchedulerUtil INSTANCE = new SchedulerUtil();

	public static SchedulerUtil getInstance() {
		return INSTANCE;
	}

	private static long periodSeconds(Row schedule) {
		long interval = schedule.get("REPEAT_INTERVAL") == null ? 1 : schedule.getLong("REPEAT_INTERVAL");
		switch (String.valueOf(schedule.get("SCHEDULE_TYPE"))) {
		case "minutes":
			return interval * 60;
		case "hours":
			return interval * 3600;
		case "days":
			return interval * 86400;
		default:
			return 0;
		}
	}

	/**
	 * Hands the schedule of the DataObject (added or edited) to the task engine once the write has
	 * committed, suspended where its status says so; a schedule renamed keeps its task under the new name.
	 */
	public void addScheduleHandler(DataObject dataObject, APIRequest apiRequest, Entity entity) throws Exception {
		Row schedule = dataObject.getFirstRow(entity.getTableName());
		long start = schedule.get("START_TIME") == null ? System.currentTimeMillis() : schedule.getLong("START_TIME");
		String name = schedule.getString("SCHEDULE_NAME");
		long period = periodSeconds(schedule);
		boolean suspended = "suspended".equals(schedule.get("STATUS"));
		Row stored = schedule(schedule.getLong("SCHEDULE_ID")).getFirstRow("Schedule");
		String storedName = stored == null ? name : stored.getString("SCHEDULE_NAME");
		Runnable hand = () -> {
			if (!storedName.equals(name)) {
				Scheduler.getInstance().rename(storedName, name);
			}
			Scheduler.getInstance().schedule(name, null, start, period, null);
			if (suspended) {
				Scheduler.getInstance().suspend(name);
			}
		};
		ResourcesUtil.getInstance().runAfterCommit(hand);
	}

	private static DataObject schedule(Long scheduleId) throws Exception {
		return DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0));
	}

	private static String setStatus(Long scheduleId, String status, boolean suspend) throws Exception {
		DataObject dobj = schedule(scheduleId);
		Row row = dobj.getFirstRow("Schedule");
		if (row == null || !(suspend ? Scheduler.getInstance().suspend(row.getString("SCHEDULE_NAME"))
				: Scheduler.getInstance().resume(row.getString("SCHEDULE_NAME")))) {
			return "failure";
		}
		row.set("STATUS", status);
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
		return "success";
	}

	/** Stops the schedule's runs: "success", or "failure" where the engine holds no such schedule. */
	public String suspendPMTask(Long scheduleId) throws Exception {
		return setStatus(scheduleId, "suspended", true);
	}

	public String ResumePMTask(Long scheduleId) throws Exception {
		return setStatus(scheduleId, "scheduled", false);
	}

	private static String name(Long scheduleId) throws Exception {
		Row row = schedule(scheduleId).getFirstRow("Schedule");
		if (row == null) {
			throw new IllegalArgumentException("No schedule " + scheduleId);
		}
		return row.getString("SCHEDULE_NAME");
	}

	private static JSONObject time(long millis) {
		return new JSONObject().put("value", String.valueOf(millis)).put("display_value", new java.text.SimpleDateFormat(
				ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId())).format(new java.util.Date(millis)));
	}

	/** The runs of the schedule that the engine recorded, in the order asked (asc or desc), for the entity given. */
	public JSONArray getHistoryForEntity(Long scheduleId, String sortOrder, String entity) throws Exception {
		List<Long> runs = new ArrayList<>(Scheduler.getInstance().getRunTimes(name(scheduleId)));
		if ("desc".equalsIgnoreCase(sortOrder)) {
			Collections.reverse(runs);
		}
		JSONArray history = new JSONArray();
		runs.forEach(run -> history.put(new JSONObject().put("entity", entity).put("run_time", time(run))));
		return history;
	}

	/** The schedule's next runs, at most the count given. */
	public JSONArray getFutureScheduleList(Long scheduleId, int occurrences) throws Exception {
		JSONArray times = new JSONArray();
		Scheduler.getInstance().getNextRunTimes(name(scheduleId), occurrences).forEach(next -> times.put(time(next)));
		return times;
	}
}
