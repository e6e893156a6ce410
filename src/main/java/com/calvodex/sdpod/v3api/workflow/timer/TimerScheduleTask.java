/*
 * Runs a timer that the task engine has scheduled. It reads the schedule row named by the task's
 * user object ({table, schedule_id}), sets the thread's user, and pushes an internal update
 * request for the record. It then hands the row's ACTIONS to run, which fires each field update
 * after the write. The thread's user and the pushed context are cleared in finally blocks, and the
 * schedule row is deleted only when nothing threw.
 */
package com.calvodex.sdpod.v3api.workflow.timer;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * A rule's timer that has come: runs the timer's field updates on the record, as updates of their
 * own made as the user whose change started the timer, then forgets the schedule. A record deleted
 * meanwhile is left alone.
 */
public class TimerScheduleTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(TimerScheduleTask.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException {
		// The user object must be a JSONObject with table and schedule_id. A missing key throws
		// before the try, so that error leaves executeTask unlogged.
		JSONObject input = (JSONObject) context.getUserObject();
		String table = input.getString("table");
		// The same criterion finds the row here and deletes it at the end.
		Criteria schedule = new Criteria(Column.getColumn(table, "SCHEDULEID"), input.getLong("schedule_id"), QueryConstants.EQUAL);
		try {
			Row row = DataAccessUtil.getInstance().get(table, schedule).getFirstRow(table);
			// When the schedule row is already gone, nothing runs, and the outer finally still
			// clears the thread's user.
			if (row == null) {
				return;
			}
			Entity entity = Entity.getByName(row.getString("MODULE"));
			Long entityId = row.getLong("ENTITYID");
			Long userId = row.getLong("USERID");
			// The user is set before the request and the actions, so the updates run as the user
			// stored with the schedule.
			MDHThreadLocal.setUserId(userId);
			APIRequest request = new APIRequest(entity, entityId, EntityOperation.UPDATE, null, new InputData(null), userId);
			request.isInternalReq = true;
			APIContext.push(request);
			try {
				// getPartialData checks that the record still exists before the full load. A
				// deleted record leaves record null, which skips the actions, but the schedule is
				// still deleted.
				EntityBeanObject record = entity.getHandler().getPartialData(entityId) == null ? null : entity.getHandler().get(entityId);
				Optional<WorkFlowConfig> config = WorkFlowConfig.getWorkflowConf(entity.getName(), WorkFlowConfig.WorkFlowType.BUSINESS_RULES);
				if (record != null && config.isPresent()) {
					run(entity, record, new JSONArray(row.getString("ACTIONS")), config.get(), userId);
				}
			} finally {
				APIContext.pop();
			}
			// This is reached only when nothing above threw, so after a failure the schedule row
			// stays.
			DataAccessUtil.getInstance().delete(schedule);
		} catch (Exception e) {
			// The error is logged and not rethrown, so executeTask returns normally.
			LOGGER.log(Level.SEVERE, "The timer " + input + " could not run", e);
		} finally {
			MDHThreadLocal.remove();
		}
	}

	private static void run(Entity entity, EntityBeanObject record, JSONArray actions, WorkFlowConfig config, Long userId) throws Exception {
		// The holder class comes from the module's entity_holder_class, or EntityDOHolder by
		// default. It must have a public (Entity, JSONObject, JSONObject) constructor.
		EntityDOHolder holder = config.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entity, record, record);
		WorkFlowExecutionIO io = new WorkFlowExecutionIO(holder, WorkFlowConfig.WorkFlowInvocationType.POST_DB, entity.getName(), EntityOperation.UPDATE, config,
				userId);
		for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			// A missing or unknown action_type gives null, so such an action is skipped like any
			// other action that is not a field update.
			if (WorkFlowConfig.ActionType.getValueForString(action.optString("action_type")) != WorkFlowConfig.ActionType.FIELD_UPDATE) {
				continue;
			}
			FieldUpdateActionDispatcher.FieldUpdateDetail detail = new FieldUpdateActionDispatcher.FieldUpdateDetail(entity.getName());
			// An action with no field_update array still fires, with no fields to update.
			JSONArray fields = action.optJSONArray("field_update", new JSONArray());
			for (int j = 0; j < fields.length(); j++) {
				detail.addFieldValueToUpdate(fields.getJSONObject(j).getString("name"), fields.getJSONObject(j).opt("update_config"),
						fields.getJSONObject(j).opt("value"));
			}
			// The detail is marked post-DB to match the POST_DB io, so each action's updates are
			// written as an update of their own.
			new FieldUpdateActionDispatcher(io, detail.markAsPostDBAction(Boolean.TRUE)).fire(holder);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}
}
