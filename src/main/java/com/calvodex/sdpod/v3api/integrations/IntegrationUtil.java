package com.calvodex.sdpod.v3api.integrations;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Integrations with outside services: the webhooks (service actions) that rules may call.
 */
public class IntegrationUtil {

	private static final IntegrationUtil INSTANCE = new IntegrationUtil();

	public static IntegrationUtil getInstance() {
		return INSTANCE;
	}

	/** The webhook of the id, with its module. This program keeps no webhooks, so there is no such one (4001 "webhook"). */
	public JSONObject getServiceAction(Long webhookId) throws SDPAPIException {
		throw new SDPAPIException(4001, "webhook");
	}
}
