package com.calvodex.sdpod.v3api.workflow.action;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

/**
 * A v3 API request that workflows make in-process, built step by step, and its result.
 */
public class InternalAPICallDetail {

	private final Entity entity;
	private final Long entityId;
	private final EntityOperation operation;
	private JSONObject input;
	private HashMap transientObj;
	private InternalAPICallResult result;

	private InternalAPICallDetail(Entity entity, Long entityId, EntityOperation operation, JSONObject input) {
		this.entity = entity;
		this.entityId = entityId;
		this.operation = operation;
		this.input = input;
	}

	public HashMap getTransientObj() {
		return transientObj;
	}

	public InternalAPICallResult getAPIResult() {
		return result;
	}

	/** Builds the request, with its user, navigation, input checks, transient values and internal event. */
	public static class InternalAPICallBuilder {

		public final InternalAPICallDetail apiDetail;
		protected Long userId;
		protected NavigationInfo navInfo;
		protected boolean skipSecurityValidation = true;
		protected String apiURL;
		protected EntityInternalEvent internalEvent;

		protected InternalAPICallBuilder(InternalAPICallDetail apiDetail) {
			this.apiDetail = apiDetail;
		}

		public static CRUDAPICallBuilder getBuilderForUpdateAPI(Entity entity, Long entityId, JSONObject input) {
			return new CRUDAPICallBuilder(new InternalAPICallDetail(entity, entityId, EntityOperation.UPDATE, input));
		}

		/** A list of the records at the API path (its last entity), with its list_info. */
		public static GetListAPICallBuilder getBuilderForGetListAPI(String href) {
			String[] parts = href.replaceFirst("^/", "").split("/");
			return new GetListAPICallBuilder(new InternalAPICallDetail(Entity.getByPluralName(parts[parts.length - 1]), null, EntityOperation.GET, new JSONObject()));
		}

		public InternalAPICallBuilder setUserId(Long userId) {
			this.userId = userId;
			return this;
		}

		public InternalAPICallBuilder setEntityInternalEvent(EntityInternalEvent internalEvent) {
			this.internalEvent = internalEvent;
			return this;
		}

		public InternalAPICallBuilder setTransientObj(HashMap transientObj) {
			apiDetail.transientObj = transientObj;
			return this;
		}

		/** Runs the request as the program (no role check); the input is checked by the security rules unless skipped. */
		public InternalAPICallResult buildAndInvoke() {
			if (!skipSecurityValidation && apiURL != null) {
				InternalAPICallActionDispatcher.doSecurityFrameWorkValidation(apiDetail.entity.getName(), apiDetail.input, apiURL,
						apiDetail.operation.getHttpMethod());
			}
			APIRequest request = new APIRequest(apiDetail.entity, apiDetail.entityId, apiDetail.operation, null, new InputData(apiDetail.input),
					userId != null ? userId : com.calvodex.mdh.MDHThreadLocal.getUserId());
			request.requestPolicy.skipAuthorization = true;
			request.isInternalReq = true;
			request.navigationInfo = navInfo;
			if (apiDetail.transientObj != null) {
				apiDetail.transientObj.forEach((k, v) -> request.setTransientValue(String.valueOf(k), v));
			}
			if (internalEvent != null) {
				request.setTransientValue("entity_internal_event", internalEvent.getEntityInternalEventAsString());
			}
			request.execute();
			apiDetail.result = new InternalAPICallResult(request);
			return apiDetail.result;
		}
	}

	/** An add, update or delete of a record. */
	public static class CRUDAPICallBuilder extends InternalAPICallBuilder {

		CRUDAPICallBuilder(InternalAPICallDetail apiDetail) {
			super(apiDetail);
		}

		public CRUDAPICallBuilder setAPIURL(String apiURL) {
			this.apiURL = apiURL;
			return this;
		}

		public CRUDAPICallBuilder setNavInfo(NavigationInfo navInfo) {
			this.navInfo = navInfo;
			return this;
		}

		/** Whether the fields written are tracked as given; a request's given fields always are. */
		public CRUDAPICallBuilder setTrackKeys(boolean trackKeys) {
			return this;
		}

		public CRUDAPICallBuilder setSkipSecurityValidation(boolean skip) {
			this.skipSecurityValidation = skip;
			return this;
		}
	}

	/** A list of records. */
	public static class GetListAPICallBuilder extends InternalAPICallBuilder {

		GetListAPICallBuilder(InternalAPICallDetail apiDetail) {
			super(apiDetail);
		}

		public JSONObject getListInfo() {
			return apiDetail.input.optJSONObject("list_info");
		}

		public GetListAPICallBuilder setListInfo(JSONObject listInfo) {
			apiDetail.input.put("list_info", listInfo);
			return this;
		}
	}

	/** The result of the request: whether it succeeded, its data. */
	public static class InternalAPICallResult {

		private final APIRequest request;

		InternalAPICallResult(APIRequest request) {
			this.request = request;
		}

		public boolean isAPICallSuccessfull() {
			return request.er != null && request.er.getFinalStatus() == MessageType.SUCCESS;
		}

		public APIResult getApiResult() {
			return request.result;
		}

		public APIRequest getApiRequest() {
			return request;
		}

		/** The data: the record, or the records of a list under the entity's plural. */
		public Object getOutputData() {
			Object data = request.er.getData();
			return data instanceof Object[] ? new JSONObject().put(request.entity.getPluralName(), new JSONArray(data)) : data;
		}
	}
}
