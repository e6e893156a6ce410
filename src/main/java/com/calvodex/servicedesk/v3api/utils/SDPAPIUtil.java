package com.calvodex.servicedesk.v3api.utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Runs a v3 API request in-process, as the program itself (no role check), in the caller's
 * transaction where there is one. Each returns the request, its result set. The boolean flags are
 * the callers' request options; these calls honour none of them beyond running as the program.
 */
public class SDPAPIUtil {

	private static APIRequest invoke(String entityName, Long id, EntityOperation operation, String operationName, JSONObject input,
			Long userId, Map<?, ?> transientValues, NavigationInfo navigation) {
		Entity entity = Entity.getByName(entityName);
		APIRequest request = new APIRequest(entity, id, operation, operationName, new InputData(input),
				userId != null ? userId : MDHThreadLocal.getUserId());
		request.requestPolicy.skipAuthorization = true;
		request.isInternalReq = true;
		request.navigationInfo = navigation;
		if (transientValues != null) {
			transientValues.forEach((k, v) -> request.setTransientValue(String.valueOf(k), v));
		}
		request.execute();
		return request;
	}

	private static APIRequest invoke(String entityName, Long id, EntityOperation operation, String operationName, JSONObject input,
			Long userId, Map<?, ?> transientValues) {
		return invoke(entityName, id, operation, operationName, input, userId, transientValues, null);
	}

	public static APIRequest invokeUpdateAPI(String entityName, Long id, String url, JSONObject input, Long userId, boolean b1, boolean b2,
			boolean b3, boolean b4, Map<?, ?> transientValues, boolean b5, boolean b6) {
		return invoke(entityName, id, EntityOperation.UPDATE, null, new JSONObject().put(entityName, input), userId, transientValues);
	}

	public static APIRequest invokeAddAPI(String entityName, String url, JSONObject input, Long userId, boolean b1, boolean b2, boolean b3,
			boolean b4, Map<?, ?> transientValues, boolean b5, boolean b6) {
		return invoke(entityName, null, EntityOperation.ADD, null, new JSONObject().put(entityName, input), userId, transientValues);
	}

	/** Deletes the records one by one, as the program; the request of the first delete that failed, else of the last. */
	public static APIRequest invokeBulkDelete(String entityName, Long[] ids, String url, Long userId, boolean b1, boolean b2, boolean b3,
			Map<?, ?> transientValues, boolean b4) {
		APIRequest request = null;
		for (Long id : ids) {
			request = invoke(entityName, id, EntityOperation.DELETE, null, new JSONObject(), userId, transientValues);
			if (!isAPICallSuccessfull(request)) {
				break;
			}
		}
		return request;
	}

	public static NavigationInfo getNavigationInfo(String url) {
		return com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.getNavigationInfo(url);
	}

	/** The failure response of an input that the security rules refused. */
	public static JSONObject getSecurityErrorResponse(com.adventnet.iam.security.IAMSecurityException e) {
		return new JSONObject().put("status_code", 4000).put("status", "failed").put("message", e.getErrorCode());
	}

	/**
	 * Records a file that a user uploaded or downloaded in the system log ("File IO"): the request
	 * path, the file, its size and folder, the user, what it was for and from where.
	 */
	public static void logFileIO(String requestPath, String fileName, long size, String folder, Long userId, String purpose, String clientIP, boolean upload)
			throws Exception {
		com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().populateSystemLog("File IO", upload ? "Upload" : "Download",
				purpose + ": " + fileName + " (" + size + " B) in " + folder + " by user " + userId + " from " + clientIP + " at " + requestPath, "", 2, 2);
	}

	/** The address the web request came from. */
	public static String getClientIP(javax.servlet.http.HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/** Whether the request ran and succeeded. */
	public static boolean isAPICallSuccessfull(APIRequest request) {
		return request != null && request.er != null && request.er.getFinalStatus() == com.calvodex.sdpod.v3api.message.MessageType.SUCCESS;
	}

	/** The operation on the record (its input: the entity's JSON), under the navigation given, with the transient values. */
	public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject input, NavigationInfo navigation, Object o1,
			Object o2, boolean b1, boolean b2, boolean b3, Long userId, boolean b4, Map<?, ?> transientValues, boolean b5) {
		return invoke(entityName, id, operation, null, new JSONObject().put(entityName, input), userId, transientValues, navigation);
	}

	/** The operation on the record as the program (no input). */
	public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject input, NavigationInfo navigation, boolean b1,
			Map<?, ?> transientValues) {
		return invoke(entityName, id, operation, null, input == null ? new JSONObject() : new JSONObject().put(entityName, input), null, transientValues, navigation);
	}

	/** The record, as the program. */
	public static APIRequest invokeGetAPI(String entityName, Long id, String url, Long userId, boolean b1, boolean b2, boolean b3, Object o) {
		return invoke(entityName, id, EntityOperation.GET, null, new JSONObject(), userId, null);
	}

	public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String url, Long userId, boolean b1, boolean b2) {
		return invoke(entityName, null, EntityOperation.GET, null, new JSONObject().put("list_info", listInfo), userId, null,
				url == null ? null : com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.getNavigationInfo(url));
	}

	public static APIRequest invokeConvenienceOperation(String entityName, Long id, String url, EntityOperation operation, JSONObject input,
			Long userId, String operationName, JSONObject listInfo, boolean b1, boolean b2, boolean b3, boolean b4,
			Map<?, ?> transientValues, boolean b5) {
		return invoke(entityName, id, operation, operationName, input, userId, transientValues);
	}

	/** The records of a list call as the program, as beans; empty where the call failed. */
	public static JSONArray getJSONArrayForEntity(String entityName, JSONObject listInfo, String url, boolean b1, boolean b2) {
		APIRequest request = invoke(entityName, null, EntityOperation.GET, null, new JSONObject().put("list_info", listInfo), null, null);
		Object data = request.er.getData();
		return data instanceof Object[] ? new JSONArray(data) : new JSONArray();
	}

	/** The two criteria joined by AND; either alone where the other is null. */
	public static Criteria mergeCriteria(Criteria first, Criteria second) {
		return first == null ? second : first.and(second);
	}

	/**
	 * The API path of a record: its parents' entities and ids, its entity (the one that the
	 * navigation's field holds, else the record's own), its id, then the operation where one is
	 * given. The parent's id missing from the navigation is the one that the record refers to.
	 */
	public static String constructPath(NavigationInfo navInfo, EntityBeanObject bean, Object unused, String id, String operation, boolean b) {
		Entity entity = navInfo != null && navInfo.getRefField().isCollection() ? navInfo.getRefField().getChildEntity()
				: Entity.getByName(bean.getEntityOrRelationName());
		String path = "/" + entity.getPath() + "/" + id + (operation == null || operation.isEmpty() ? "" : "/" + operation);
		for (NavigationInfo nav = navInfo; nav != null; nav = nav.getGrandParentInfo()) {
			Object parentId = nav.getParentId();
			Field ref = nav == navInfo ? EntityFields.getRelationshipField(nav.getParentEntity(), entity) : null;
			if (parentId == null && ref != null && bean.optJSONObject(ref.getName()) != null) {
				parentId = bean.getJSONObject(ref.getName()).opt("id");
			}
			path = "/" + nav.getParentEntity().getPath() + (parentId == null ? "" : "/" + parentId) + path;
		}
		return path;
	}

	public static String getI18NString(String key) {
		return SDResourceBundle.getI18nMsg(key);
	}

	/** The record's JSON; SDPAPIException 4008 where there is none. */
	public static EntityBeanObject getEntityBeanObject(String entityName, Long id) throws Exception {
		return Entity.getByName(entityName).getHandler().get(id);
	}
}
