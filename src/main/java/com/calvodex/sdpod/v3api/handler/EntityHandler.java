package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * The handler of an entity's records, which runs a request on them.
 */
public interface EntityHandler extends APIHandler {

	/** Runs the request; its result and response are set on it. */
	void handleAPICall(APIRequest apiRequest) throws Exception;
}
