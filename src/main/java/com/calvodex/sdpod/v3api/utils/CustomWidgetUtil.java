package com.calvodex.sdpod.v3api.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Custom apps and their widgets: whether they are enabled (GlobalConfig CUSTOM_WIDGET ENABLED),
 * who may use them, the apps shown at a location, the calls an app relays, and the records that
 * go with a deleted custom module.
 */
public class CustomWidgetUtil {

	private static final CustomWidgetUtil INSTANCE = new CustomWidgetUtil();

	public static CustomWidgetUtil getInstance() {
		return INSTANCE;
	}

	public boolean isCustomWidgetEnabled() throws Exception {
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "CUSTOM_WIDGET"));
	}

	/** Technicians and the program use custom widgets; a requester only reads the apps of a location. */
	public boolean isCustomWidgetsAuthorized(APIRequest request) throws Exception {
		return request.isInternalCall() || "Technician".equals(ServiceDeskUtil.getInstance().getUserType())
				|| request.operation == EntityOperation.GET && request.inputData.getContextParam() != null;
	}

	public EntityBeanObject getCustomApp(long appId) throws Exception {
		return SDPAPIUtil.getEntityBeanObject("custom_app", appId);
	}

	/** Whether the app is shown at the location, to a user with one of its roles (any user where it names none). */
	public boolean isUserAllowed(EntityBeanObject app, String location) {
		if (app == null || !app.optJSONArray("locations", new JSONArray()).toList().contains(location)) {
			return false;
		}
		JSONArray roles = app.optJSONArray("roles", new JSONArray());
		for (int i = 0; i < roles.length(); i++) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(roles.getString(i))) {
				return true;
			}
		}
		return roles.isEmpty();
	}

	/** The apps that the user is shown at the location, with their widgets: {custom_app: [...]}. */
	public JSONObject getCustomAppDetails(String location) throws Exception {
		JSONArray apps = new JSONArray();
		JSONArray all = SDPAPIUtil.getJSONArrayForEntity("custom_app", new JSONObject().put("row_count", 1000), null, false, false);
		for (int i = 0; i < all.length(); i++) {
			EntityBeanObject app = getCustomApp(all.getJSONObject(i).getLong("id"));
			if (isUserAllowed(app, location)) {
				apps.put(app);
			}
		}
		return new JSONObject().put("custom_app", apps);
	}

	/**
	 * Relays a call of the app: input_data {url, type (GET by default), headers, data}; the reply is
	 * {status_code, response}. The app must exist (4008 where it does not).
	 */
	public JSONObject doAjax(JSONObject input, Long appId) throws Exception {
		getCustomApp(appId);
		JSONObject call = input.getJSONObject("input_data");
		Object data = call.opt("data");
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(call.getString("url"))).method(call.optString("type", "GET").toUpperCase(),
				data == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(data.toString()));
		JSONObject headers = call.optJSONObject("headers", new JSONObject());
		for (Iterator<String> it = headers.keys(); it.hasNext();) {
			String name = it.next();
			request.header(name, headers.getString(name));
		}
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
		return new JSONObject().put("status_code", response.statusCode()).put("response", response.body());
	}

	/** A deleted module's records (with their field values) and fields go with it. */
	public void handleCustomModuleDeletion(EntityEvent event) throws Exception {
		if (event.getType() == EventType.DELETE) {
			Long moduleId = event.old_ro_beanobj.getId();
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CustomModuleInstance", "ENTITY_ID"), moduleId, 0));
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UDFField", "ENTITY_ID"), moduleId, 0));
		}
	}
}
