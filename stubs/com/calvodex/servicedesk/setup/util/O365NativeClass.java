/*
 * Stand-in for the native Office 365 bridge, which can't be had and never signs in anywhere here:
 * it answers from tenant data kept on this machine, in the folder that the system property
 * o365.tenant.data names (default: o365-tenants under the server home), one file <account>.json a
 * tenant: {password, TenantId, TenantName, Domain: [{name}], Subscription: [...], User: [...]}. With
 * the account's password it writes the result of the operation (TestConnection, SaveO365Account,
 * O365FullDiscovery) to integration/o365/o365result.json under the server home and answers
 * "Success"; otherwise it answers the failure as JSON.
 */
package com.calvodex.servicedesk.setup.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

public final class O365NativeClass {

	private static final O365NativeClass INSTANCE = new O365NativeClass();

	private O365NativeClass() {
	}

	public static O365NativeClass getInstance() {
		return INSTANCE;
	}

	public String connectAndGetO365Data(String account, String password, String operation, String logDir) throws Exception {
		String home = System.getProperty("server.home", "target/server");
		Path tenant = Paths.get(System.getProperty("o365.tenant.data", Paths.get(home, "o365-tenants").toString()), account.replaceAll("[^A-Za-z0-9@._-]", "") + ".json");
		if (!Files.exists(tenant)) {
			return new JSONObject().put("Result", "No such account").toString();
		}
		JSONObject data = new JSONObject(new String(Files.readAllBytes(tenant), StandardCharsets.UTF_8));
		if (!data.optString("password").equals(password)) {
			return new JSONObject().put("Result", "Invalid credentials").toString();
		}
		JSONObject result = new JSONObject().put("Result", "Success");
		if ("SaveO365Account".equals(operation)) {
			result.put("TenantId", data.getString("TenantId")).put("TenantName", data.getString("TenantName"));
		} else if ("O365FullDiscovery".equals(operation)) {
			result.put("Domain", data.getJSONArray("Domain")).put("Subscription", data.getJSONArray("Subscription")).put("User", data.getJSONArray("User"));
		}
		Path file = Paths.get(home, "integration", "o365", "o365result.json");
		Files.createDirectories(file.getParent());
		Files.write(file, result.toString().getBytes(StandardCharsets.UTF_8));
		return "Success";
	}
}
