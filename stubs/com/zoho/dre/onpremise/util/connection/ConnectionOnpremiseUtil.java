/*
 * Stand-in for the maker's connections service, which keeps the sign-ins (OAuth tokens) of the
 * outside services that custom widgets call. No such service is run here, so no connection is
 * signed in: each one is reported as not connected.
 */
package com.zoho.dre.onpremise.util.connection;

import org.json.JSONObject;

public class ConnectionOnpremiseUtil {

	public static JSONObject getConnectionInfo(String linkName) {
		return new JSONObject().put("connection", new JSONObject().put("link_name", linkName).put("isConnected", false));
	}
}
