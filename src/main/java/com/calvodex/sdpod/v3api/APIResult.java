package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The result of a v3 API request.
 */
public class APIResult {

	public final EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		return er.getResultJSON(operation);
	}
}
