/*
 * fireAction reads the timer's initial delay and checks its unit against the types that the
 * module's timer configuration allows. It then writes a schedule row holding the module, record
 * id, actions, run time and user. After that it schedules the configured task class to run once at
 * that time, under the name "Timer_<module>_<schedule id>", with the table and schedule id as
 * arguments. The row is written before the task is scheduled, because the schedule id used in the
 * name and arguments is read back from the written row. TimerDetail always marks its action as
 * post-write.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * A timer of a rule: after the write, schedules the module's timer task (once, after the initial
 * delay) to run the timer's actions on the record, and keeps the schedule in the module's timer
 * schedule table.
 */
public class TimerActionDispatcher extends AbstractActionDispatcher {

	/** The units of a timer's initial delay. */
	public enum TimerInitialDelayType {
		/**
		 * Each unit carries its length in seconds: 60 for a minute, 3600 for an hour and 86400 for
		 * a day.
		 */
		MINUTES(60), HOURS(3600), DAYS(86400);

		private final long seconds;

		TimerInitialDelayType(long seconds) {
			this.seconds = seconds;
		}

		public static TimerInitialDelayType getValueForString(String name) {
			try {
				// The match ignores case, so "hours" gives HOURS. A null name or an unknown name
				// gives null, and fireAction refuses that.
				return name == null ? null : valueOf(name.toUpperCase());
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		public long toSeconds(long value) {
			// For example, HOURS.toSeconds(2) is 2 × 3600 = 7200.
			return value * seconds;
		}
	}

	public TimerActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
	}

	@Override
	protected void fireAction(EntityDOHolder holder) throws Exception {
		TimerDetail detail = (TimerDetail) actionDetail;
		TimerActionConfig config = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER)
				.orElseThrow(() -> new IllegalStateException("No timer configuration for " + module));
		JSONObject delay = detail.timer.getJSONObject("initial_delay");
		TimerInitialDelayType type = TimerInitialDelayType.getValueForString(delay.optString("type"));
		// A unit that is valid in itself is still refused when the module's timer configuration
		// does not list it.
		if (type == null || !config.getInitialDelayTypes().contains(type)) {
			throw new IllegalArgumentException("initial_delay type " + delay.optString("type"));
		}
		// getLong throws if "value" is missing or not a number. The catch in fire then records
		// that as the action's failure.
		long delaySeconds = type.toSeconds(delay.getLong("value"));
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(config.getTimerScheduleMappingTable());
		row.set("MODULE", module);
		row.set("ENTITYID", entityID);
		row.set("ACTIONS", detail.timer.optJSONArray("actions", new org.json.JSONArray()).toString());
		// The run time is an epoch time in milliseconds. A delay of 2 hours gives the current time
		// plus 7,200,000.
		long runtime = System.currentTimeMillis() + delaySeconds * 1000;
		row.set("RUNTIME", runtime);
		// The user is the one who made the change, or null when the dispatcher has no workflow
		// input.
		row.set("USERID", workFlowExecutionIO.map(io -> io.workFlowInvokerUserID).orElse(null));
		dobj.addRow(row);
		DataAccessUtil.getInstance().update(dobj);
		// The schedule id is read from the data object after the update, so the task's name and
		// arguments point at the stored row.
		Object scheduleId = dobj.getFirstValue(config.getTimerScheduleMappingTable(), "SCHEDULEID");
		String name = "Timer_" + module + "_" + scheduleId;
		Scheduler.getInstance().schedule(name, config.getTimerScheduleTaskClass().getName(), runtime, 0,
				new JSONObject().put("table", config.getTimerScheduleMappingTable()).put("schedule_id", scheduleId));
	}

	/** A timer: its initial delay ({type, value}) and the actions it runs. */
	public static class TimerDetail extends AbstractActionDetail<TimerDetail> {

		private final JSONObject timer;

		public TimerDetail(String baseEntityName, JSONObject timer) {
			super(baseEntityName, WorkFlowConfig.ActionType.TIMER, TimerActionDispatcher.class);
			this.timer = timer;
			// A timer always runs after the write, so isPreDBAction is false for every
			// TimerDetail.
			markAsPostDBAction(Boolean.TRUE);
		}
	}
}
