package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;

/**
 * A rule: criteria as the v3 API's search criteria give them (field, condition, value(s), logical
 * operator, children).
 */
public class Rule {

	private final JSONArray criteria;

	Rule(JSONArray criteria) {
		this.criteria = criteria;
	}

	public JSONArray getCriteria() {
		return criteria;
	}
}
