package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Preventive maintenance tasks (MaintenanceDetails): enabled, their scheduler runs in the task
 * engine; suspended, it stops. Each change of state is kept in the task's history as the
 * "maintenancestate" diff (bundle keys).
 */
public class MaintenanceUtil {

	private static final MaintenanceUtil INSTANCE = new MaintenanceUtil();

	public static MaintenanceUtil getInstance() {
		return INSTANCE;
	}

	/** enable or suspend the task of the request: its scheduler resumed or suspended, its state and history written. */
	public APIResult handlePMOperation(APIRequest apiRequest) throws Exception {
		boolean enable = "enable".equals(apiRequest.convenienceOperationName);
		DataObject dobj = DataAccessUtil.getInstance().get("MaintenanceDetails",
				new Criteria(Column.getColumn("MaintenanceDetails", "MAINTENANCEID"), apiRequest.entityId, 0));
		Row row = dobj.getFirstRow("MaintenanceDetails");
		Long scheduleId = row.getLong("SCHEDULEID");
		if (scheduleId == null) {
			throw new SDPAPIException(4012, "scheduler");
		}
		String result = enable ? SchedulerUtil.getInstance().ResumePMTask(scheduleId) : SchedulerUtil.getInstance().suspendPMTask(scheduleId);
		if (!"success".equals(result)) {
			throw new SDPAPIException(4001, "scheduler");
		}
		Object previous = row.get("STATE");
		Integer state = enable ? MaintenanceConstants.MAINTENANCE_STATE_ENABLE : MaintenanceConstants.MAINTENANCE_STATE_SUSPEND;
		row.set("STATE", state);
		dobj.updateRow(row);
		Row history = new Row("MaintenanceHistory");
		history.set("MAINTENANCEID", apiRequest.entityId);
		history.set("OPERATION", apiRequest.convenienceOperationName);
		history.set("OPERATIONOWNERID", apiRequest.userId);
		history.set("OPERATIONTIME", System.currentTimeMillis());
		dobj.addRow(history);
		Row diff = new Row("MaintenanceHistoryDiff");
		diff.set("HISTORYID", history.get("HISTORYID"));
		diff.set("COLUMNNAME", "maintenancestate");
		diff.set("PREV_VALUE", "sdp.maintenance.state." + previous);
		diff.set("CURRENT_VALUE", "sdp.maintenance.state." + state);
		dobj.addRow(diff);
		DataAccessUtil.getInstance().update(dobj);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("maintenance");
		EntityMessages em = new EntityMessages();
		em.addLocalizedSuccessMessage(enable ? "sdp.maintenance.enabled" : "sdp.maintenance.suspended");
		er.addMessages(em);
		er.setData(new JSONObject().put("id", String.valueOf(apiRequest.entityId)));
		return new APIResult(er);
	}

	/** A task given a scheduler while not enabled (its state now enabled): that scheduler runs. */
	public void handleEnableStatus(DataObject maintenance, APIRequest apiRequest, Integer previousState) throws Exception {
		Long scheduleId = maintenance.getFirstRow("MaintenanceDetails").getLong("SCHEDULEID");
		if (scheduleId != null) {
			SchedulerUtil.getInstance().ResumePMTask(scheduleId);
		}
	}
}
