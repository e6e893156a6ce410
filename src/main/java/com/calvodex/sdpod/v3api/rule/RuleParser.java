package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;

/**
 * Rules from their JSON.
 */
public class RuleParser {

	public static Rule getRule(JSONArray criteria) {
		return new Rule(criteria == null ? new JSONArray() : criteria);
	}
}
