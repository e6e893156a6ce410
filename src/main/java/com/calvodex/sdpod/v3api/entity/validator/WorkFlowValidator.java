package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;

/**
 * The rules of a module's workflow: the module has the workflow (4001 "module"), the rule has
 * events (4012) of the workflow (4001 "events"), its criteria name the module's fields with
 * conditions that fit them, as the workflow's criteria validator checks (4001 "criteria"), and
 * its actions are of the types the workflow supports (4001 "actions"). Each action works on the
 * rule's module.
 */
public class WorkFlowValidator extends DefaultEntityValidator {

	public WorkFlowValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);
		String module = currentBean.optString("module", null);
		Object type = currentBean.opt("rule_type");
		Optional<WorkFlowConfig> config = WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.getValueForString(type));
		if (!config.isPresent()) {
			throw new SDPAPIException(4001, "module");
		}
		JSONArray events = currentBean.optJSONArray("events");
		if (events == null || events.isEmpty()) {
			throw new SDPAPIException(4012, "events");
		}
		JSONArray eventObjects = new JSONArray();
		for (Object event : events) {
			String name = event instanceof JSONObject ? ((JSONObject) event).optString("name") : event.toString();
			// an event the factory knows and the module's configuration lists for the rule type
			if (!config.get().getWorkFlowEventFactory().getWorkFlowEventForString(name, WorkFlowConfig.WorkFlowType.getValueForString(type)).isPresent()
					|| config.get().getSupportedWorkflowEvents().stream().noneMatch(supported -> supported.getWorkFlowEventAsString().equalsIgnoreCase(name))) {
				throw new SDPAPIException(4001, "events");
			}
			eventObjects.put(new JSONObject().put("name", name));
		}
		WorkFlowMetaDetails details = new WorkFlowMetaDetails(module, type);
		details.setEventsArr(eventObjects);
		// the criteria may name any field of the module, or the records a field holds (approvals.approver)
		JSONObject criteriaMeta = new JSONObject();
		for (com.calvodex.sdpod.v3api.entity.Field field : Entity.getByName(module).getFields()) {
			criteriaMeta.put(field.getName(), new JSONObject());
		}
		WorkFlowMetaHolder criteriaHolder = new WorkFlowMetaHolder(Entity.getByName(module), null);
		criteriaHolder.setMetaOutput(criteriaMeta);
		details.setMetaDetailsMap(new java.util.HashMap<>(Map.of("criteria", criteriaHolder)));
		EntityRuleValidator criteriaValidator = (EntityRuleValidator) config.get().getWorkFlowCriteriaValidatorClass()
				.getConstructor(Entity.class, EntityBeanObject.class, WorkFlowMetaDetails.class).newInstance(Entity.getByName(module), currentBean, details);
		if (!RuleParser.getRule(currentBean.optJSONArray("criteria")).isValid(criteriaValidator)) {
			throw new SDPAPIException(4001, "criteria");
		}
		JSONArray actions = currentBean.optJSONArray("actions", new JSONArray());
		for (int i = 0; i < actions.length(); i++) {
			EntityBeanObject action = (EntityBeanObject) actions.get(i);
			WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(action.optString("action_type"));
			if (action.has("action_type") && !((RuleConfig) config.get()).getSupportedActions().contains(actionType)) {
				throw new SDPAPIException(4001, "actions");
			}
			action.put("module", new JSONObject().put("name", module));
		}
		return isValid;
	}
}
