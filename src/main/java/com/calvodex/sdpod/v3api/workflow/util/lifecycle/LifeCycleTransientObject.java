package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a request keeps of the lifecycle it works on: the lifecycle and its module, the history
 * entries gathered on it, and the transition that a record's move takes.
 */
public class LifeCycleTransientObject {

	Long lifeCycleId;
	String lifeCycleModuleName;
	final JSONArray history = new JSONArray();
	JSONObject transition;

	public String getLifeCycleModuleName() {
		return lifeCycleModuleName;
	}

	public Long getLifeCycleId() {
		return lifeCycleId;
	}

	/** The entries gathered: {operation, description, details}. */
	public JSONArray getHistory() {
		return history;
	}
}
