/*
 * Reads an action's JSON: top-level strings and objects, plus names and details nested in module,
 * extended_module, notification_action, script_action and custom_function. Getters return null
 * where a key is missing, except the two array getters, which return a new empty array.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An action of a rule: its type and kind (sub_type), its module, and the details of its type.
 */
public class WFActionBean extends EntityBeanObject {

	public String getActionType() {
		return optString("action_type", null);
	}

	public String getSubActionType() {
		return optString("sub_type", null);
	}

	public JSONObject getModule() {
		return optJSONObject("module");
	}

	public JSONObject getExtendedModule() {
		return optJSONObject("extended_module");
	}

	public String getModuleName() {
		return getModule() == null ? null : getModule().optString("name", null);
	}

	public String getExtendedModuleName() {
		return getExtendedModule() == null ? null : getExtendedModule().optString("name", null);
	}

	/**
	 * Builds a new WFNotificationBean from the notification_action object on each call; null where
	 * that key holds no object.
	 */
	public WFNotificationBean getNotificationAction() {
		JSONObject action = optJSONObject("notification_action");
		return action == null ? null : new WFNotificationBean(action);
	}

	/**
	 * An empty array where field_update is missing; that array is not stored in the bean.
	 */
	public JSONArray getFieldUpdateActions() {
		return optJSONArray("field_update", new JSONArray());
	}

	public String getScriptActionCommand() {
		JSONObject script = optJSONObject("script_action");
		return script == null ? null : script.optString("command", null);
	}

	public String getCustomFunctionDetailId() {
		JSONObject function = optJSONObject("custom_function");
		return function == null ? null : function.optString("id", null);
	}

	public JSONArray getSubRules() {
		return optJSONArray("sub_rules", new JSONArray());
	}
}
