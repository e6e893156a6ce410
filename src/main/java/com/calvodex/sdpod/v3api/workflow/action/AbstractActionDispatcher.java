/*
 * Subclasses supply fireAction; fire first sets entityID from the new record's "id" and then calls
 * fireAction, turning any exception it throws into a failure in actionResult. The constructor
 * gathers the shared state that fireAction can read: the module, the action detail, the workflow
 * run's input and the current request's workflow operation info. A dispatcher keeps its result in
 * actionResult, so its failures can be read after fire returns.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

/**
 * Runs an action on a record. A failure of the action is recorded in its result and logged, not
 * thrown: the change it was part of goes on.
 */
public abstract class AbstractActionDispatcher implements ActionDispatcher {

	protected String module;
	protected ActionDetail actionDetail;
	protected final Optional<WorkFlowExecutionIO> workFlowExecutionIO;
	protected final Optional<WorkFlowTransientObject.WorkFlowOperationInfo> workFlowOperationInfo;
	protected Long entityID;
	public final ActionResult actionResult = new ActionResult();

	protected AbstractActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		this.workFlowExecutionIO = Optional.ofNullable(workFlowExecutionIO);
		this.actionDetail = actionDetail;
		// The module comes from the action detail where there is one, else from the run's input;
		// with neither, it stays null.
		this.module = actionDetail != null ? actionDetail.getBaseEntityName() : workFlowExecutionIO != null ? workFlowExecutionIO.baseEntityName : null;
		// This stays empty when no API request is in context. Otherwise it reads the request's
		// workflow transient object.
		this.workFlowOperationInfo = Optional.ofNullable(APIContext.getAPIRequest() == null ? null
				: WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).currentWorkFlowOperationInfo);
	}

	@Override
	public void fire(EntityDOHolder holder) {
		// A record without an "id", or with a JSON null there, leaves entityID null. An id of 42
		// or "42" gives 42L.
		Object id = holder.getNewEntityObject() == null ? null : holder.getNewEntityObject().opt("id");
		entityID = id == null || id == JSONObject.NULL ? null : Long.valueOf(id.toString());
		try {
			fireAction(holder);
		} catch (Exception e) {
			// The failure text is the exception's toString, which is its class name followed by
			// its message.
			addActionFailure(e.toString());
		}
	}

	protected abstract void fireAction(EntityDOHolder holder) throws Exception;

	protected void addActionFailure(String message) {
		actionResult.failures.add(message);
		WorkFlowRuleUtil.logWarningMessage(this, "The action " + actionDetail + " failed: " + message);
	}

	protected void addActionFailure(String message, JSONObject response, Object unused) {
		addActionFailure(message);
		// The response is kept under the "response" key, and a later failure's response replaces
		// it.
		actionResult.additionalInfo.put("response", response);
	}

	/** What an action did: its failures, and what it tells beside them (FIELD_UPDATE_FAILURES...). */
	public static class ActionResult {

		public final List<String> failures = new ArrayList<>();
		public final Map<String, Object> additionalInfo = new HashMap<>();
	}
}
