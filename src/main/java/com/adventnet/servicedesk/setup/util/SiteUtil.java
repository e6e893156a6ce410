package com.adventnet.servicedesk.setup.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sites and their settings. Each setting (by its key) is kept by the site itself ("custom"),
 * taken from another site ("refer", naming the site), or copied from it ("copy", departments).
 */
public class SiteUtil {

	private static final SiteUtil INSTANCE = new SiteUtil();

	/** The settings of a site, by key: the name of each in the site's settings. */
	public static final Map<String, String> SETTINGSMAP = new LinkedHashMap<>();

	static {
		for (String setting : new String[] { "operational_hours", "holidays", "departments", "technicians", "groups", "sla" }) {
			SETTINGSMAP.put(setting.toUpperCase(), setting);
		}
	}

	public static SiteUtil getInstance() {
		return INSTANCE;
	}

	/** The site a setting refers to; null where it names none. */
	public Long getReferenceSiteId(JSONObject setting) {
		JSONObject site = setting.optJSONObject("site");
		return site == null || !site.has("id") ? null : Long.valueOf(site.get("id").toString());
	}
}
