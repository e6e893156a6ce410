package com.calvodex.sdpod.v3api.workflow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * A rule of a module's workflow as stored (an enabled record of the workflow's rule entity): its
 * name, the events it runs on, its criteria and its actions.
 */
public class WorkFlowRule {

	private final JSONObject record;

	private WorkFlowRule(JSONObject record) {
		this.record = record;
	}

	/** The enabled rules of the module's workflow, in their execution order. */
	public static List<WorkFlowRule> getWorkFlows(String module, WorkFlowConfig config) {
		JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "module").put("condition", "is").put("value", module))
				.put(new JSONObject().put("field", "is_enabled").put("condition", "is").put("value", true).put("logical_operator", "and"));
		JSONObject listInfo = new JSONObject().put("row_count", 1000).put("sort_field", "execution_order").put("sort_order", "asc")
				.put("search_criteria", criteria);
		List<WorkFlowRule> workFlows = new ArrayList<>();
		for (Object record : SDPAPIUtil.getJSONArrayForEntity(config.getRuleEntity().getName(), listInfo, null, false, false)) {
			workFlows.add(new WorkFlowRule((JSONObject) record));
		}
		return workFlows;
	}

	public String getName() {
		return record.optString("name");
	}

	/** Whether the rule runs on the event of the name. */
	public boolean isBoundTo(String eventName) {
		for (Object event : record.optJSONArray("events", new JSONArray())) {
			if (eventName.equalsIgnoreCase(event instanceof JSONObject ? ((JSONObject) event).optString("name") : event.toString())) {
				return true;
			}
		}
		return false;
	}

	public Rule getRule() {
		return RuleParser.getRule(record.optJSONArray("criteria"));
	}

	public JSONArray getActions() {
		return record.optJSONArray("actions", new JSONArray());
	}

	@Override
	public String toString() {
		return "rule " + getName() + " (" + record.opt("id") + ")";
	}
}
