/*
 * After the default workflow handling, checks what business rules did to a notification. If a
 * business rule set the "to" field to an empty array, a negate action is fired for the entity with
 * the localized reason "notification.to.negate". The dispatcher for that action is built by
 * reflection from the action detail and fired with the workflow bindings. Other workflow types and
 * other field changes are passed through unchanged.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.NegateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;

import org.json.JSONArray;

public class NotificationWorkFlowListener extends ExtendedEntityWorkFlowListener {

	@Override
	protected void handleWorkFlowSpecificProcess(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig entityWorkFlowConfig) throws Exception {
		super.handleWorkFlowSpecificProcess(event, flowType, workFlowType, workFlowExecutionIO, entityWorkFlowConfig);
		if(WorkFlowConfig.WorkFlowType.BUSINESS_RULES.equals(workFlowType)) {
			WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
			// Only diffs applied by business rules are checked, so a user who empties "to"
			// directly does not trigger negation here.
			Map<String, FieldDiff> fieldDiffMap = workFlowTransientObject.currentWorkFlowOperationInfo.getDifferingValuesForAppliedWorkFlow(WorkFlowConfig.WorkFlowType.BUSINESS_RULES);
			if (fieldDiffMap != null) {
				if (fieldDiffMap.containsKey("to")) {
					// The new value is cast to JSONArray. An empty recipient list triggers
					// negation, and a non-empty one leaves the notification as it is.
					JSONArray toArray = (JSONArray) fieldDiffMap.get("to").getNewValue();
					if (toArray.isEmpty()) {
						NegateActionDispatcher.NegateActionDetail actionDetail = new NegateActionDispatcher.NegateActionDetail(event.getEntity().getName());
						actionDetail.setNegateReason(SDResourceBundle.getDefaultLocaleResourceBundle().getString("notification.to.negate"));
						// The dispatcher class comes from the action detail and is built through
						// its (WorkFlowExecutionIO, ActionDetail) constructor.
						ActionDispatcher actionDispatcher = (ActionDispatcher) actionDetail.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, actionDetail);
						actionDispatcher.fire(workFlowExecutionIO.bindings);
					}
				}
			}
		}
	}
}
