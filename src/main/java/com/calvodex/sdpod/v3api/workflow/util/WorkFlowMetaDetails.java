package com.calvodex.sdpod.v3api.workflow.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * The meta that the checks of a rule use: of its criteria ("criteria"), with the module, the rule
 * type and the events of the rule.
 */
public class WorkFlowMetaDetails {

	private final String moduleName;
	private final Object ruleType;
	private Map<String, WorkFlowMetaHolder> metaDetailsMap = new HashMap<>();
	private JSONArray eventsArr;

	public WorkFlowMetaDetails(String moduleName, Object ruleType) {
		this.moduleName = moduleName;
		this.ruleType = ruleType;
	}

	public String getModuleName() {
		return moduleName;
	}

	public Object getRuleType() {
		return ruleType;
	}

	@SuppressWarnings("unchecked")
	public void setMetaDetailsMap(HashMap map) {
		metaDetailsMap = map;
	}

	public WorkFlowMetaHolder getCriteriaMetaDetails() {
		return metaDetailsMap.get("criteria");
	}

	/** The events of the rule, each {name}. */
	public JSONArray getEventsArr() {
		return eventsArr;
	}

	public void setEventsArr(JSONArray eventsArr) {
		this.eventsArr = eventsArr;
	}
}
