package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notification action of a rule: its template, and whom it goes to (notify_to) and is copied
 * to (notify_cc): users, org roles and placeholders, each by id, and addresses (emails).
 */
public class WFNotificationBean extends JSONObject {

	public WFNotificationBean(JSONObject json) {
		super(json, JSONObject.getNames(json) == null ? new String[0] : JSONObject.getNames(json));
	}

	public JSONObject getNotificationTemplate() {
		return optJSONObject("notification_template");
	}

	private JSONArray of(String to, String kind) {
		JSONObject recipients = optJSONObject(to);
		return recipients == null ? null : recipients.optJSONArray(kind);
	}

	public JSONArray getTOUsers() {
		return of("notify_to", "notify_users");
	}

	public JSONArray getCCUsers() {
		return of("notify_cc", "notify_users");
	}

	public JSONArray getTOOrgRoles() {
		return of("notify_to", "notify_org_roles");
	}

	public JSONArray getCCOrgRoles() {
		return of("notify_cc", "notify_org_roles");
	}

	public JSONArray getTOPlaceholders() {
		return of("notify_to", "notify_placeholders");
	}

	public JSONArray getCCPlaceholders() {
		return of("notify_cc", "notify_placeholders");
	}

	private int count(String to) {
		int count = 0;
		for (String kind : new String[] { "notify_users", "notify_org_roles", "notify_placeholders", "emails" }) {
			JSONArray items = of(to, kind);
			count += items == null ? 0 : items.length();
		}
		return count;
	}

	/** How many recipients the notification goes to. */
	public int getTotalEmailCountInTO() {
		return count("notify_to");
	}

	public int getTotalEmailCountInCC() {
		return count("notify_cc");
	}
}
