package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;

import java.util.Properties;

/**
 * Schedules on the calendar: a workflow's task run from a start date, then every period, on the
 * task engine, which keeps the next run in Schedule and Task_Input.
 */
public class CalendarScheduler {

	/**
	 * Adds the schedule (scheduleName, workflowName, scheduleType Hourly, startDate in ms,
	 * timePeriod in hours), replacing one of the same name; its Schedule and Task_Input rows.
	 */
	public DataObject addSchedule(Properties schedule) throws Exception {
		String name = schedule.getProperty("scheduleName");
		long start = Long.parseLong(schedule.getProperty("startDate"));
		long periodHours = Long.parseLong(schedule.getProperty("timePeriod"));
		Scheduler.getInstance().schedule(name, ResourcesUtil.getInstance().getTaskClassName(schedule.getProperty("workflowName")),
				start, periodHours * 3600, schedule);
		SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
		query.addJoin(new Join("Schedule", "Task_Input", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("Schedule", "*"));
		query.addSelectColumn(Column.getColumn("Task_Input", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), name, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}

	/** Removes the schedule of the name from the task engine, with its rows. */
	public void deleteExistingCalendarSchedules(String name) throws Exception {
		Scheduler.getInstance().remove(name);
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), name, QueryConstants.EQUAL));
	}
}
