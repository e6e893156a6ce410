package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The program's client of the endpoint-management (UEM/DC) server, at the URL of the "UEM Products"
 * integration, called with its API key: the server's state, the key's check, and this server's
 * configuration pushed to it. The DC status (GlobalConfig DC/STATUS) tells how far the bundled
 * server got: downloaded, then installed.
 */
public class DCBundlingUtil {

	private static final Logger LOGGER = Logger.getLogger(DCBundlingUtil.class.getName());
	private static final DCBundlingUtil INSTANCE = new DCBundlingUtil();
	public static final int DC_STATUS_DOWNLOADED = 1;
	public static final int DC_STATUS_INSTALLED = 2;
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	private Thread shutdownHook;

	public static DCBundlingUtil getInstance() {
		return INSTANCE;
	}

	public void setDCStatus(int status) {
		try {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("STATUS", "DC", String.valueOf(status));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The DC status could not be kept", e);
		}
	}

	/** Whether the server's URL and API key are set. */
	public boolean isDCConfigured() throws Exception {
		return baseURL() != null && DCCommonUtil.getInstance().getDCApiKey() != null;
	}

	/** The request settings of the "UEM Products" integration: request_params (url) and auth_details (api_key). */
	public JSONObject configs() throws Exception {
		return IntegrationUtil.getInstance().getActionFromIntegrationServicesDetails("UEM Products", "Basic").getJSONObject("action").getJSONObject("request_configs");
	}

	/** The server's URL, as the integration names it. */
	public String baseURL() throws Exception {
		return configs().getJSONObject("request_params").optString("url", null);
	}

	/** The server's answer to the call (GET, or POST of the body), with the API key; an IOException where it does not answer 200. */
	public JSONObject call(String path, String body) throws Exception {
		JSONObject configs = configs();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(configs.getJSONObject("request_params").optString("url", null) + "/api/1.4/sdp/" + path))
				.timeout(Duration.ofSeconds(10));
		JSONObject auth = configs.optJSONObject("auth_details");
		String key = auth == null ? null : auth.optString("api_key", null);
		if (key != null) {
			request.header("Authorization", key);
		}
		HttpResponse<String> response = HTTP.send(body == null ? request.GET().build() : request.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			throw new java.io.IOException("The UEM server answered " + response.statusCode() + " to " + path);
		}
		return new JSONObject(response.body());
	}

	/** Marks the product running (UEMMetaDataUtil), under its name. */
	public void markUEMProductAsRunning(String productName) {
		UEMMetaDataUtil.setProductName(productName);
		UEMMetaDataUtil.notifyUEMServiceUp();
	}

	/** Marks the server down when this program stops; registered once. */
	public synchronized void registerShutDown() {
		if (shutdownHook == null) {
			shutdownHook = new Thread(() -> UEMMetaDataUtil.notifyUEMServiceDown(false));
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
	}

	/** "true" where the server accepts the API key, else "false". */
	public String requestValidateAPIKey() {
		try {
			return String.valueOf(call("apikey/validate", null).optBoolean("valid"));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "The API key could not be validated: {0}", e.getMessage());
			return "false";
		}
	}

	/** Throws where the server does not answer that it runs. */
	public void testDCConnection() throws Exception {
		call("status", null);
	}

	/** Once the server is reachable again: its build is checked. */
	public void handleDCSyncForStartUp() throws Exception {
		DCCommonUtil.getInstance().checkDCBuildCompatability();
	}

	/**
	 * Takes the server's address and API key from the plug-in's request (serverName, serverPort,
	 * serverProtocol, apiKey) into the integration; whether the server then accepts the key (a refused one is not kept).
	 */
	public boolean updateDCServerInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject action = IntegrationUtil.getInstance().getActionFromIntegrationServicesDetails("UEM Products", "Basic").getJSONObject("action");
		JSONObject configs = action.getJSONObject("request_configs");
		JSONObject previous = new JSONObject(configs.toString());
		configs.getJSONObject("request_params").put("url", ("https".equalsIgnoreCase(request.getParameter("serverProtocol")) ? "https" : "http") + "://"
				+ com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeURLCharacters(request.getParameter("serverName")) + ":"
				+ Long.parseLong(request.getParameter("serverPort")));
		if (request.getParameter("apiKey") != null) {
			configs.getJSONObject("auth_details").put("api_key", request.getParameter("apiKey"));
		}
		saveConfigs(action.getLong("id"), configs);
		boolean accepted = false;
		try {
			accepted = "true".equals(requestValidateAPIKey());
		} finally {
			if (!accepted) {
				// a refused (or unreachable) address and key are not kept
				saveConfigs(action.getLong("id"), previous);
			}
		}
		return accepted;
	}

	private static void saveConfigs(long actionId, JSONObject configs) throws Exception {
		Long serviceId = IntegrationUtil.getInstance().getServiceID("UEM Products");
		IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("name", "UEM Products").put("id", serviceId)
				.put("actions", new org.json.JSONArray().put(new JSONObject().put("id", actionId).put("request_configs", configs))), serviceId);
	}

	/** Keeps whether the server runs as this program's plug-in (GlobalConfig DC/PLUGIN_MODE). */
	public void addOrUpdateDCPluginOption(String pluginMode) throws Exception {
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PLUGIN_MODE", "DC", pluginMode);
	}

	/** The server's call that takes this program's configuration, with this program's URL (GlobalConfig SERVER/URL, default http://localhost:8080). */
	public StringBuffer getServerConfigURL() throws Exception {
		String own = GlobalConfigUtil.getInstance().getGlobalConfigValue("URL", "SERVER", "http://localhost:8080");
		return new StringBuffer("serverconfig?server_url=").append(java.net.URLEncoder.encode(own, java.nio.charset.StandardCharsets.UTF_8));
	}

	/** Pushes this program's configuration to the server (the call getServerConfigURL names). */
	public void updateSDPServerConfigToDC(StringBuffer url) throws Exception {
		call(url.toString(), "");
	}
}
