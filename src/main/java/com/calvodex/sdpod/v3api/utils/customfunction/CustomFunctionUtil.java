package com.calvodex.sdpod.v3api.utils.customfunction;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * The custom functions that rules may run.
 */
public class CustomFunctionUtil {

	/** The custom function of the id, with its function and return types. This program keeps no custom functions, so there is no such one (4001 "custom_function"). */
	public static JSONObject getCustomFunctionByID(long functionId) throws SDPAPIException {
		throw new SDPAPIException(4001, "custom_function");
	}
}
