/*
 * Adjusts history entries for scan schedules after the admin handler's default transformation.
 * When the history JSON has a scan_schedule object whose name contains "WorkstationSchedule", that
 * name is replaced by a fixed display string and the object is stored back; other entries pass
 * through unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v2.servlet.SDPAPIV2Servlet;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ScheduleScanEntityHandler extends AdminEntityHandler {

	private static Logger logger = Logger.getLogger(SDPAPIV2Servlet.class.getName());

	public ScheduleScanEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		// The parent's return value is ignored, so only changes it makes to historyJson itself are
		// kept.
		super.transformHistoryJson(historyJson, historyRowData);
		if(historyJson != null && historyJson.has("scan_schedule")){
			JSONObject scheduleScanObj = historyJson.getJSONObject("scan_schedule");
			if(scheduleScanObj.has("name") && ( (scheduleScanObj.getString("name")).contains("WorkstationSchedule") ||(scheduleScanObj.getString("name")).contains("WorkstationSchedule"))){
				scheduleScanObj.put("name", "Schedule scan for agentless devices");
				historyJson.put("scan_schedule", scheduleScanObj);
			}
		}
		return historyJson;
		}
	}
