package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The input_data of a v3 API request: the entity's JSON under its name, or list_info for a list.
 */
public class InputData {

	private final JSONObject inputJSON;

	public InputData(JSONObject inputJSON) {
		this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	public ListInfo getListInfo() {
		return new ListInfo(inputJSON.optJSONObject("list_info"));
	}
}
