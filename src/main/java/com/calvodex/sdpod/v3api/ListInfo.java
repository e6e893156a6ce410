package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The list_info of a list request: row_count, start_index, sort_field, sort_order,
 * search_criteria, filter_by and get_total_count.
 */
public class ListInfo {

	private final JSONObject listInfo;

	public ListInfo(JSONObject listInfo) {
		this.listInfo = listInfo == null ? new JSONObject() : listInfo;
	}

	public JSONObject getListInfo() {
		return listInfo;
	}

	public JSONObject getFilterBy() {
		return listInfo.optJSONObject("filter_by");
	}

	public String getFilterName() {
		return getFilterBy() == null ? null : getFilterBy().optString("name", null);
	}

	/** The fields that fields_required asks for; null where it asks for none. */
	public java.util.List<String> getRequiredFields() {
		org.json.JSONArray fields = listInfo.optJSONArray("fields_required");
		if (fields == null) {
			return null;
		}
		java.util.List<String> names = new java.util.ArrayList<>();
		fields.forEach(f -> names.add(String.valueOf(f)));
		return names;
	}

	/** The fields that group_by names; null where it names none. */
	public org.json.JSONArray getGroupByFields() {
		Object groupBy = listInfo.opt("group_by");
		return groupBy == null ? null : groupBy instanceof org.json.JSONArray ? (org.json.JSONArray) groupBy : new org.json.JSONArray().put(groupBy);
	}
}
