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
			if (!config.get().getWorkFlowEventFactory().getWorkFlowEventForString(name, WorkFlowConfig.WorkFlowType.getValueForString(type)).isPresent()) {
				throw new SDPAPIException(4001, "events");
			}
			eventObjects.put(new JSONObject().put("name", name));
		}
		WorkFlowMetaDetails details = new WorkFlowMetaDetails(module, type);
		details.setEventsArr(eventObjects);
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
