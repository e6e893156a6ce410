package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Lookups of the v3 framework.
 */
public class APIFrameworkUtil {

	/** The id and partial data of a record (the fields its entity names as partial); null where there is none. */
	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
		return entity.getHandler().getPartialData(id);
	}
}
