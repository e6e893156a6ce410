package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

/**
 * A field placed in a layout: its JSON (name, primary_field).
 */
public class LayoutField {

	private final JSONObject json;

	LayoutField(JSONObject json) {
		this.json = json;
	}

	public String getName() {
		return json.optString("name", null);
	}

	public boolean isPrimary() {
		return json.optBoolean("primary_field");
	}

	public void setPrimaryField(boolean primary) {
		json.put("primary_field", primary);
	}
}
