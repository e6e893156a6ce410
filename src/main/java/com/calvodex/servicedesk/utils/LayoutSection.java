package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

/**
 * A section of a layout: its JSON (name, and the sub-form it shows, referrer).
 */
public class LayoutSection {

	private final JSONObject json;

	LayoutSection(JSONObject json) {
		this.json = json;
	}

	public String getName() {
		return json.optString("name", null);
	}

	public void setName(String name) {
		json.put("name", name);
	}

	/** The name of the sub-form whose records the section shows; null where it shows none. */
	public String getReferrer() {
		return json.optString("referrer", null);
	}
}
