package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An asset: a resource of a product, in a site.
 */
public class AssetBean extends EntityBeanObject {

	public Long getSiteID() {
		JSONObject site = optJSONObject("site");
		return site == null || !site.has("id") ? null : site.optLong("id");
	}
}
