/*
 * Runs a scheduled Office 365 scan: the schedule's name, read from the task's Properties, finds
 * its Schedule row, and that row's id gives the account. The account's discovery runs to its end
 * on this thread. The schedule's next run time is then written to the account as next_sync_time,
 * as the system user. Any exception is only logged.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.setup.util.O365DiscoveryThread;
import com.calvodex.servicedesk.setup.util.O365Util;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The scheduled scan of an Office 365 tenant (workflow O365ScheduleTemplate): the discovery of the
 * account whose schedule runs, as the program; the account then tells the schedule's next run.
 */
public class O365ScheduleTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(O365ScheduleTask.class.getName());

	@Override
	public void executeTask(TaskContext context) {
		try {
			// The user object must be a Properties holding scheduleName; anything else fails the
			// cast and ends in the catch below.
			String name = ((Properties) context.getUserObject()).getProperty("scheduleName");
			Long scheduleId = (Long) DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), name, QueryConstants.EQUAL))
					.getFirstValue("Schedule", "SCHEDULE_ID");
			long accountId = O365Util.getInstance().getO365ConfigId(scheduleId);
			// With an account id of 0, nothing is scanned or updated.
			if (accountId != 0L) {
				// This calls run(), not start(), so the scan finishes before the next run time is
				// read.
				new O365DiscoveryThread(accountId, "scheduled_scan", MDHSettings.getInstance().getDefaultHelpdeskId(), MDHUsers.getInstance().getSystemUser()).run();
				// the account tells the schedule's next run
				List<Long> next = Scheduler.getInstance().getNextRunTimes(name, 1);
				// Where the scheduler has no next run for the name, the account's next_sync_time
				// stays as it was.
				if (!next.isEmpty()) {
					SDPAPIUtil.invokeUpdateAPI("o365_account", accountId, null, new JSONObject().put("next_sync_time", new JSONObject().put("value", next.get(0))),
							MDHUsers.getInstance().getSystemUser(), true, true, false, false, null, false, false);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The scheduled Office 365 scan failed", e);
		}
	}

	@Override
	public void stopTask() {
	}
}
