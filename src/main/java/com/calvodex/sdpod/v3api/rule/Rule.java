package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

/**
 * A rule: criteria as the v3 API's search criteria give them ({field, condition, value or values,
 * logical_operator "and"/"or", children}), each joined to the ones before it by its logical
 * operator, in order. No criteria: every record meets the rule.
 */
public class Rule {

	private final JSONArray criteria;

	Rule(JSONArray criteria) {
		this.criteria = criteria;
	}

	public JSONArray getCriteria() {
		return criteria;
	}

	/** Whether the record that the holder holds meets the criteria. */
	public boolean evaluate(EntityDOHolder holder) {
		return evaluate(criteria, holder);
	}

	private static boolean evaluate(JSONArray criteria, EntityDOHolder holder) {
		Boolean result = null;
		for (int i = 0; criteria != null && i < criteria.length(); i++) {
			JSONObject criterion = criteria.getJSONObject(i);
			boolean met = criterion.has("children") ? evaluate(criterion.getJSONArray("children"), holder)
					: Operation.getOperation(criterion.optString("condition", "is")).test(holder.getValue(new Variable(criterion.getString("field"))), values(criterion));
			result = result == null ? met : "or".equalsIgnoreCase(criterion.optString("logical_operator")) ? result || met : result && met;
		}
		return result == null || result;
	}

	private static List<Object> values(JSONObject criterion) {
		List<Object> values = new ArrayList<>();
		if (criterion.has("values")) {
			criterion.getJSONArray("values").forEach(values::add);
		} else if (criterion.has("value")) {
			values.add(criterion.get("value"));
		}
		return values;
	}

	/** Whether each variable and condition of the criteria is one the validator takes. */
	public boolean isValid(EntityRuleValidator validator) {
		return isValid(criteria, validator);
	}

	private static boolean isValid(JSONArray criteria, EntityRuleValidator validator) {
		for (int i = 0; criteria != null && i < criteria.length(); i++) {
			JSONObject criterion = criteria.optJSONObject(i);
			if (criterion == null) {
				return false;
			}
			if (criterion.has("children")) {
				if (!isValid(criterion.optJSONArray("children"), validator)) {
					return false;
				}
				continue;
			}
			Variable variable = new Variable(criterion.optString("field"));
			Operation operation = Operation.getOperation(criterion.optString("condition", "is"));
			if (operation == null || !validator.isVariableValid(variable) || !validator.isOperatorValid(variable, operation)) {
				return false;
			}
		}
		return true;
	}
}
