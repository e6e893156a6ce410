/*
 * Each event passes through the workflow types in RULES, in list order, and a type with no
 * configuration for the module is skipped. Matches are made once, before the write, and kept in
 * the request's workflow transient object, so the pass after the write relies on beforeDBEvent
 * having run for the same request. A negate surfaces as its API error, and any other non-API
 * failure is wrapped in an IllegalStateException, so a failing rule fails the whole operation.
 */
package com.calvodex.sdpod.v3api.listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowRule;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.NegateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.LifeCycleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

/**
 * Moves a module's records through their lifecycles (where the module has lifecycles) and runs
 * its business rules on its records' events. Before the write, the rules bound to the
 * events of the operation (the module's event factory gives them) whose criteria the record meets
 * run their actions that change the record (field updates merged into it, a negate that stops
 * the write); what the rules changed is kept for the module's own steps. After the write, the same
 * rules run their actions that work through requests of their own.
 */
public class WorkFlowListener implements EntityListener {

	/**
	 * Lifecycles run before business rules in both passes, because the passes walk this list in
	 * order.
	 */
	private static final List<WorkFlowConfig.WorkFlowType> RULES = java.util.Arrays.asList(WorkFlowConfig.WorkFlowType.LIFECYCLE,
			WorkFlowConfig.WorkFlowType.BUSINESS_RULES);

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// Only this pass computes the diff of what actions changed, since field updates are marked
		// as before-write actions and fire only here.
		executeWorkFlows(event, WorkFlowConfig.WorkFlowInvocationType.PRE_DB, RULES, true);
		// The module's hook runs after both types have run, and it never runs when a workflow
		// throws.
		procedureTrailingToPreDBFlows(event);
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// No diff is computed here, and the rules fired are the ones matched before the write
		// rather than re-evaluated.
		executeWorkFlows(event, WorkFlowConfig.WorkFlowInvocationType.POST_DB, RULES, false);
	}

	protected void executeWorkFlows(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted,
			boolean computeEntityDiff) throws SDPAPIException {
		try {
			for (WorkFlowConfig.WorkFlowType type : workFlowListToBeExecuted) {
				execute(event, flowType, type, computeEntityDiff);
			}
		} catch (NegateActionDispatcher.NegatedException e) {
			throw e.toAPIException();
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("The workflows of " + event.getEntity().getName() + " could not run", e);
		}
	}

	private void execute(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig.WorkFlowType type, boolean computeEntityDiff)
			throws Exception {
		Entity entity = event.getEntity();
		// A module without a configuration for this workflow type takes no part in it.
		Optional<WorkFlowConfig> config = WorkFlowConfig.getWorkflowConf(entity.getName(), type);
		if (!config.isPresent()) {
			return;
		}
		WorkFlowTransientObject transientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
		// The flag is read from the request's transient object, so only requests marked as coming
		// from an after-write action are skipped.
		if (transientObject.isInvokedFromPostDBWorkFlow()) {
			return; // an action's own request runs no rules again
		}
		// Where the event has no new record, the old read-only record is the one the holder wraps
		// and the rules evaluate.
		EntityBeanObject bean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
		// The holder class comes from the configuration and is built by reflection, so it needs a
		// public (Entity, JSONObject, JSONObject) constructor; it receives the old record and the
		// evaluated one.
		EntityDOHolder holder = config.get().getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class)
				.newInstance(entity, event.old_ro_beanobj, bean);
		EntityOperation operation = event.request.operation;
		// Lifecycles go whole to the module's lifecycle utility, and none of the rule matching,
		// action firing or diff below applies to them.
		if (type == WorkFlowConfig.WorkFlowType.LIFECYCLE) {
			LifeCycleUtil.getInstance(entity.getName()).execute(event, flowType, (LifeCycleConfig) config.get(), holder);
			return;
		}
		List<WorkFlowRule> matched;
		// Before the write, a rule matches when it is bound to any event the factory gives for
		// this operation and its criteria evaluate true on the holder; if the factory gives no
		// events, no rule matches.
		if (flowType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB) {
			matched = new ArrayList<>();
			Optional<List<WorkFlowEvent>> events = config.get().getWorkFlowEventFactory().getDefaultWorkFlowEventsForOperation(holder, operation,
					event.request.convenienceOperationName, type, Optional.empty(), Optional.of(event));
			for (WorkFlowRule workFlow : events.isPresent() ? WorkFlowRule.getWorkFlows(entity.getName(), config.get()) : new ArrayList<WorkFlowRule>()) {
				if (events.get().stream().anyMatch(e -> workFlow.isBoundTo(e.getWorkFlowEventAsString())) && workFlow.getRule().evaluate(holder)) {
					matched.add(workFlow);
				}
			}
			// The list is stored by type even when it is empty, so the pass after the write fires
			// the same rules without evaluating criteria again on the written record.
			transientObject.matchedWorkFlows.put(type, matched);
		} else {
			// With no stored list for this type, as when no pass before the write ran for this
			// request, no rule fires.
			matched = transientObject.matchedWorkFlows.getOrDefault(type, new ArrayList<>());
		}
		// Made only once for each transient object, so the diffs of both types collect in the same
		// info.
		if (transientObject.currentWorkFlowOperationInfo == null) {
			transientObject.currentWorkFlowOperationInfo = new WorkFlowTransientObject.WorkFlowOperationInfo();
		}
		// The copy is taken before any action fires, so the later diff holds only what the actions
		// changed; with computeEntityDiff false or no record, no diff is made.
		EntityBeanObject before = computeEntityDiff && bean != null ? (EntityBeanObject) bean.clone() : null;
		WorkFlowExecutionIO io = new WorkFlowExecutionIO(holder, flowType, entity.getName(), operation, config.get(), event.request.userId);
		for (WorkFlowRule workFlow : matched) {
			JSONArray actions = workFlow.getActions();
			for (int i = 0; i < actions.length(); i++) {
				ActionDetail detail = actionDetail(entity.getName(), actions.getJSONObject(i), flowType);
				WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actions.getJSONObject(i).optString("action_type"));
				Class<ActionDispatcher> dispatcher = config.get().getActionDispatcherClass(actionType, flowType);
				// An action is skipped when actionDetail does not know its type, when the
				// configuration has no dispatcher for it in this pass, or when its detail belongs
				// to the other pass; for example, a field update is a before-write action, so the
				// pass after the write skips it.
				if (detail == null || dispatcher == null || detail.isPreDBAction() != (flowType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB)) {
					continue;
				}
				// A new dispatcher is built for each action through its (WorkFlowExecutionIO,
				// ActionDetail) constructor, and all of them fire on the same holder and io, in
				// rule order and then action order.
				dispatcher.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(io, detail).fire(holder);
			}
		}
		if (before != null) {
			// The diff is stored as this type's applied changes, and each changed key is inserted
			// as tracked on the record, so its tracked keys cover fields set by rules as well as
			// those sent.
			Map<String, FieldDiff> diff = DefaultEntityValidator.getDiff(before, bean);
			transientObject.currentWorkFlowOperationInfo.setDifferingValuesForAppliedWorkFlow(type, diff);
			diff.keySet().forEach(bean::insertTrackedKey);
		}
		handleWorkFlowSpecificProcess(event, flowType, type, io, config.get());
	}

	/** The detail of a stored action: a field update (its fields, before the write), a timer (after it) or a negate; null for another. */
	private static ActionDetail actionDetail(String module, JSONObject action, WorkFlowConfig.WorkFlowInvocationType flowType) throws Exception {
		// String.valueOf turns a null type into the text "null", so it reaches the default case
		// instead of failing the switch.
		switch (String.valueOf(WorkFlowConfig.ActionType.getValueForString(action.optString("action_type")))) {
		case "FIELD_UPDATE":
			FieldUpdateActionDispatcher.FieldUpdateDetail detail = new FieldUpdateActionDispatcher.FieldUpdateDetail(module);
			JSONArray fields = action.optJSONArray("field_update", new JSONArray());
			for (int i = 0; i < fields.length(); i++) {
				JSONObject field = fields.getJSONObject(i);
				detail.addFieldValueToUpdate(field.getString("name"), field.opt("update_config"), field.opt("value"));
			}
			// Marking the update as not after the write is what makes execute fire it only in the
			// pass before the write.
			return detail.markAsPostDBAction(Boolean.FALSE);
		case "TIMER":
			return new TimerActionDispatcher.TimerDetail(module, action.optJSONObject("timer_action", new JSONObject()));
		case "NEGATE":
			JSONObject negate = action.optJSONObject("negate_action");
			// A negate without negate_action, or without a reason in it, gets a null reason.
			return new NegateActionDispatcher.NegateActionDetail(module).setNegateReason(negate == null ? null : negate.optString("reason", null));
		default:
			return null;
		}
	}

	/** The module's own step after a workflow type has run; here none. */
	protected void handleWorkFlowSpecificProcess(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig.WorkFlowType workFlowType,
			WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig entityWorkFlowConfig) throws Exception {
	}

	/** The module's own step once the workflows before the write have run; here none. */
	protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {
	}
}
