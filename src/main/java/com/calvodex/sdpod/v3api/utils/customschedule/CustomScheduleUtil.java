package com.calvodex.sdpod.v3api.utils.customschedule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.SchedulerUtil;

/**
 * Custom schedules (CustomSchedule, each with its scheduler in Custom_Schedule_Mapping): enabled
 * or disabled with their scheduler, and their report arguments by name (ReportDetails).
 */
public class CustomScheduleUtil {

	private static final CustomScheduleUtil INSTANCE = new CustomScheduleUtil();

	public static CustomScheduleUtil getInstance() {
		return INSTANCE;
	}

	/** The scheduler of the custom schedule; null where it has none. */
	public Long getCustomScheduleSchedulderId(Long customScheduleId, Long userId) throws Exception {
		return (Long) DataAccessUtil.getInstance().get("Custom_Schedule_Mapping",
				new Criteria(Column.getColumn("Custom_Schedule_Mapping", "CUSTOM_SCHEDULE_ID"), customScheduleId, 0))
				.getFirstValue("Custom_Schedule_Mapping", "SCHEDULE_ID");
	}

	/** Resumes or suspends the scheduler in the task engine; whether it could. */
	public boolean handleEnableStatus(Long scheduleId, boolean enable) throws Exception {
		return scheduleId != null && "success".equals(enable ? SchedulerUtil.getInstance().ResumePMTask(scheduleId)
				: SchedulerUtil.getInstance().suspendPMTask(scheduleId));
	}

	/** Marks the custom schedule enabled or not; whether there is such a schedule. */
	public boolean updateCustomSchedule(Long customScheduleId, boolean enable, Long userId) throws Exception {
		return DataAccessUtil.getInstance().setColumn("CustomSchedule", "ID", customScheduleId, "IS_ENABLED", enable);
	}

	/** The reports' names by id. */
	public JSONObject getReportNamesObj() throws Exception {
		JSONObject names = new JSONObject();
		DataAccessUtil.getInstance().get("ReportDetails", null).getRows("ReportDetails")
				.forEachRemaining(row -> names.put(String.valueOf(row.get("REPORTID")), row.getString("REPORTNAME")));
		return names;
	}

	/** The arguments with each report id shown as the report's name, where it is one. */
	public String convertArugumentsIdsToReportNames(String arguments, JSONObject reportNames) {
		Matcher m = Pattern.compile("\\d+").matcher(arguments);
		StringBuilder shown = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(shown, Matcher.quoteReplacement(reportNames.optString(m.group(), m.group())));
		}
		return m.appendTail(shown).toString();
	}
}
