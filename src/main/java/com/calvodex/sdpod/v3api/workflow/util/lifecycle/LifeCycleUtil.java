/*
 * Drives a module's records through lifecycles from their entity events. execute is called once
 * before the write, to start or move a record, and once after it, to run the move's post_actions.
 * The two calls share the chosen transition through the request's LIFECYCLE_TRANSIENT_OBJECT. The
 * same object gathers history entries and, once its lifecycle id is known, writes each as an
 * AdminAuditHistory row with one diff row per detail. getEntityBasedNodeDetails adds a node's
 * outgoing transitions to it.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.LifeCycleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * Lifecycles of a module's records. A record given a lifecycle starts at its start node (the node
 * marked is_start, else the first). A record moves to another node only along a transition of its
 * lifecycle from its node (4001 "lifecycle_node" otherwise); the move records the transition and
 * runs its field updates: pre_actions merged into the record before the write, post_actions as an
 * update of their own after it. Changes to a lifecycle's nodes are kept in its history.
 */
public class LifeCycleUtil {

	/**
	 * This module is the one the execution io and the field update details are made for.
	 */
	private final String module;

	private LifeCycleUtil(String module) {
		this.module = module;
	}

	/**
	 * Each call gives a new instance; nothing is cached.
	 */
	public static LifeCycleUtil getInstance(String module) {
		return new LifeCycleUtil(module);
	}

	/** The request's lifecycle transient object: of the lifecycle the request is on, or that its record hangs under. */
	public static LifeCycleTransientObject getLifeCycleTransientObject(APIRequest request) throws Exception {
		Object object = request.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT");
		// The object is built once per request, and later calls return it. As a result, history
		// and the transition carry across calls, and a lifecycle id that was null on the first
		// call stays null.
		if (object == null) {
			LifeCycleTransientObject lifeCycle = new LifeCycleTransientObject();
			// On a lifecycle request the id is the request's entityId, or else the current bean's
			// id. On a request nested under a lifecycle it is the navigation parent's id, and on
			// any other request it is null. For example, a node request under lifecycle 5 gets 5.
			lifeCycle.lifeCycleId = "lifecycle".equals(request.entity.getName())
					? request.entityId != null ? request.entityId : request.inputData.getCurrentBeanObject() == null ? null : request.inputData.getCurrentBeanObject().getId()
					: request.navigationInfo != null && "lifecycle".equals(request.navigationInfo.getParentEntity().getName()) ? request.navigationInfo.getParentId()
							: null;
			Row row = lifeCycle.lifeCycleId == null ? null : lifeCycle(lifeCycle.lifeCycleId);
			// The module name is null when there is no id or no LifeCycle row for it.
			lifeCycle.lifeCycleModuleName = row == null ? null : row.getString("MODULE");
			request.setTransientValue("LIFECYCLE_TRANSIENT_OBJECT", lifeCycle);
			object = lifeCycle;
		}
		return (LifeCycleTransientObject) object;
	}

	private static Row lifeCycle(Long id) throws Exception {
		// This gives the first LifeCycle row with that id.
		return DataAccessUtil.getInstance().get("LifeCycle", new Criteria(Column.getColumn("LifeCycle", "LIFECYCLEID"), id, QueryConstants.EQUAL)).getFirstRow("LifeCycle");
	}

	/** Gathers a history entry of the lifecycle, and writes it in the lifecycle's history (the admin audit history). */
	public static void addHistoryInTransientObject(LifeCycleTransientObject lifeCycle, String operation, String description, JSONObject details) throws Exception {
		// The entry is always gathered in memory, even when it cannot be written below.
		lifeCycle.history.put(new JSONObject().put("operation", operation).put("description", description).put("details", details));
		// Without a lifecycle id nothing is written.
		if (lifeCycle.lifeCycleId == null) {
			return;
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row history = new Row("AdminAuditHistory");
		history.set("MODULE", "lifecycle");
		history.set("ENTITYID", lifeCycle.lifeCycleId);
		history.set("OPERATION", operation);
		history.set("OPERATIONOWNERID", MDHThreadLocal.getUserId());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		dobj.addRow(history);
		// The diff rows take HISTORYID from this row after this update, so it must be written
		// first.
		DataAccessUtil.getInstance().update(dobj);
		// Each key of details becomes its own diff row, holding the value's text. For example,
		// {"name":"Open"} gives COLUMNNAME name and CURRENT_VALUE Open. details must not be null
		// here, and empty details write the history row alone.
		for (String key : details.keySet()) {
			Row diff = new Row("AdminAuditHistoryDiff");
			diff.set("HISTORYID", history.get("HISTORYID"));
			diff.set("COLUMNNAME", key);
			diff.set("CURRENT_VALUE", details.get(key).toString());
			// A fresh data object is built for each diff row, so each write holds only that row.
			dobj = DataAccessUtil.getInstance().constructDataObject();
			dobj.addRow(diff);
			DataAccessUtil.getInstance().update(dobj);
		}
	}

	public String getNodeName(Long nodeId) throws Exception {
		return (String) DataAccessUtil.getInstance().get("LifeCycleNode", new Criteria(Column.getColumn("LifeCycleNode", "NODEID"), nodeId, QueryConstants.EQUAL))
				.getFirstValue("LifeCycleNode", "NAME");
	}

	/** Puts the node's details from its lifecycle in it: the transitions that lead from it ({id, name, to}). */
	public void getEntityBasedNodeDetails(EntityBeanObject node, Long userId) throws Exception {
		if (node == null) {
			return;
		}
		JSONArray transitions = new JSONArray();
		// Only FROMNODEID is matched, so every transition leaving the node is listed.
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("LifeCycleTransition",
				new Criteria(Column.getColumn("LifeCycleTransition", "FROMNODEID"), node.getId(), QueryConstants.EQUAL)).getRows("LifeCycleTransition"); it.hasNext();) {
			Row t = it.next();
			// Ids are put as strings, and each transition costs one more query for its target
			// node's name.
			transitions.put(new JSONObject().put("id", String.valueOf(t.get("TRANSITIONID"))).put("name", t.get("NAME"))
					.put("to", new JSONObject().put("id", String.valueOf(t.get("TONODEID"))).put("name", getNodeName(t.getLong("TONODEID")))));
		}
		// A node with no outgoing transitions gets an empty array.
		node.put("transitions", transitions);
	}

	/** Before the write: starts a record given a lifecycle, or moves it along a transition; after it, runs the move's post_actions. */
	public void execute(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, LifeCycleConfig config, EntityDOHolder holder) throws Exception {
		EntityBeanObject record = event.new_beanobj;
		// Without a new bean object there is nothing to start, move or update.
		if (record == null) {
			return;
		}
		LifeCycleTransientObject lifeCycle = getLifeCycleTransientObject(event.request);
		Field nodeField = config.getNodeEntity_field();
		Field transitionField = config.getCurrentTransitionID_field();
		// After the write, only the transition kept by the pre-write call in the same request is
		// used. If that call moved nothing, no post_actions run.
		if (flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
			if (lifeCycle.transition != null) {
				run(lifeCycle.transition.optJSONArray("post_actions"), event, holder, config, flowType);
			}
			return;
		}
		// Reference fields hold {"id": ...}, and id reads that value from them.
		Long lifeCycleId = id(record, config.getAssociatedLifeCycle_field());
		Long oldLifeCycleId = event.old_ro_beanobj == null ? null : id(event.old_ro_beanobj, config.getAssociatedLifeCycle_field());
		Long node = id(record, nodeField);
		Long oldNode = event.old_ro_beanobj == null ? null : id(event.old_ro_beanobj, nodeField);
		// When a lifecycle is newly given or changed, the record goes to its start node and its
		// transition is cleared. A node sent in the same request is overwritten, and no
		// pre_actions run.
		if (lifeCycleId != null && !lifeCycleId.equals(oldLifeCycleId)) {
			Row start = null;
			for (Iterator<Row> it = DataAccessUtil.getInstance().get("LifeCycleNode", new Criteria(Column.getColumn("LifeCycleNode", "LIFECYCLEID"), lifeCycleId, QueryConstants.EQUAL))
					.getRows("LifeCycleNode"); it.hasNext();) {
				Row n = it.next();
				// The first row is taken, then replaced by the first ISSTART row found while the
				// held one is not a start node. For rows A (not start), B (start), C (start), the
				// choice goes A, then B, and stays B.
				if (start == null || Boolean.TRUE.equals(n.get("ISSTART")) && !Boolean.TRUE.equals(start.get("ISSTART"))) {
					start = n;
				}
			}
			// A lifecycle with no nodes cannot be started, so the error names the lifecycle field.
			if (start == null) {
				throw new SDPAPIException(4001, config.getAssociatedLifeCycle_field().getName());
			}
			record.put(nodeField.getName(), nodeField.getRefEntity().getHandler().getPartialData(start.getLong("NODEID")));
			record.put(transitionField.getName(), JSONObject.NULL);
			return;
		}
		// When the node is absent or unchanged, there is no move.
		if (node == null || node.equals(oldNode)) {
			return;
		}
		Criteria along = new Criteria(Column.getColumn("LifeCycleTransition", "LIFECYCLEID"), lifeCycleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("LifeCycleTransition", "FROMNODEID"), oldNode, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("LifeCycleTransition", "TONODEID"), node, QueryConstants.EQUAL));
		// The move needs the record's lifecycle and an old node, and then a transition from the
		// old node to the new one. Without one of these, the transition is null and the error is
		// raised. So a node can't be picked directly on a record whose lifecycle is unchanged and
		// that had no node.
		Row transition = lifeCycleId == null || oldNode == null ? null : DataAccessUtil.getInstance().get("LifeCycleTransition", along).getFirstRow("LifeCycleTransition");
		if (transition == null) {
			throw new SDPAPIException(4001, nodeField.getName());
		}
		record.put(transitionField.getName(), transitionField.getRefEntity().getHandler().get(transition.getLong("TRANSITIONID")));
		// The full transition record is kept for the POST_DB call of this request.
		lifeCycle.transition = record.getJSONObject(transitionField.getName());
		// Pre_actions run with the PRE_DB flow type, so they are not marked post-DB and are merged
		// into the record before the write.
		run(lifeCycle.transition.optJSONArray("pre_actions"), event, holder, config, flowType);
	}

	/** Runs the field updates of a transition on the record: merged before the write, an update of their own after it. */
	private void run(JSONArray actions, EntityEvent event, EntityDOHolder holder, LifeCycleConfig config, WorkFlowConfig.WorkFlowInvocationType flowType)
			throws Exception {
		// The operation is always UPDATE, whatever the event, and it runs as the request's user.
		WorkFlowExecutionIO io = new WorkFlowExecutionIO(holder, flowType, module, EntityOperation.UPDATE, config, event.request.userId);
		// Null actions run nothing.
		for (int i = 0; actions != null && i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString(action.optString("action_type"));
			Class<ActionDispatcher> dispatcher = config.getActionDispatcherClass(type, flowType);
			// An action is skipped when it is not a field update or when the configuration gives
			// no dispatcher class for it at this flow type.
			if (type != WorkFlowConfig.ActionType.FIELD_UPDATE || dispatcher == null) {
				continue;
			}
			FieldUpdateActionDispatcher.FieldUpdateDetail detail = new FieldUpdateActionDispatcher.FieldUpdateDetail(module);
			JSONArray fields = action.optJSONArray("field_update", new JSONArray());
			for (int j = 0; j < fields.length(); j++) {
				detail.addFieldValueToUpdate(fields.getJSONObject(j).getString("name"), fields.getJSONObject(j).opt("update_config"), fields.getJSONObject(j).opt("value"));
			}
			detail.markAsPostDBAction(flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB);
			// The dispatcher class needs a public (WorkFlowExecutionIO, ActionDetail) constructor.
			dispatcher.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(io, detail).fire(holder);
		}
	}

	private static Long id(EntityBeanObject record, Field field) {
		JSONObject value = field == null ? null : record.optJSONObject(field.getName());
		// The id's text is parsed, so both 12 and "12" give 12. A non-numeric id throws
		// NumberFormatException, and a null field or a value with no id gives null.
		return value == null || !value.has("id") ? null : Long.valueOf(value.get("id").toString());
	}
}
