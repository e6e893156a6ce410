package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An entity's JSON: its fields by name, with "id".
 */
public class EntityBeanObject extends JSONObject {

	public Long getId() {
		return has("id") && !isNull("id") ? Long.valueOf(get("id").toString()) : null;
	}
}
