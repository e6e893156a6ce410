package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;

/**
 * Rules from their JSON.
 */
public class RuleParser {

	private static final String[] CONDITIONS = { "is", "is not", "contains", "not contains", "greater or equal", "greater than", "lesser or equal", "lesser than" };

	/** A criterion of the field: the condition of the comparator (0 is, 1 is not, 2 contains...) with the value. */
	public static org.json.JSONObject getCriteriaObject(String field, Object value, int comparator) {
		return new org.json.JSONObject().put("field", field).put("condition", CONDITIONS[comparator]).put("value", value);
	}

	/** The two criteria joined by the operator (" AND ", " OR "). */
	public static JSONArray combine(Object first, Object second, String operator) {
		JSONArray combined = first instanceof JSONArray ? (JSONArray) first : new JSONArray().put(first);
		return combined.put(new org.json.JSONObject(second.toString()).put("logical_operator", operator.trim().toLowerCase()));
	}

	public static Rule getRule(JSONArray criteria) {
		return new Rule(criteria == null ? new JSONArray() : criteria);
	}
}
