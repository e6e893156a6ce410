package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A sub-entity of a custom module: the module (sub_entity) whose records it holds.
 */
public class SubEntityBean extends EntityBeanObject {

	public Long getSubEntityID() {
		JSONObject sub = optJSONObject("sub_entity");
		return sub == null || !sub.has("id") ? null : Long.valueOf(sub.get("id").toString());
	}

	public String getSubEntityName() {
		JSONObject sub = optJSONObject("sub_entity");
		return sub == null ? null : sub.optString("name", null);
	}
}
