package com.calvodex.sdpod.v3api;

import java.util.HashMap;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import java.util.Map;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * A v3 API request: the entity, its id, the operation (and convenience operation), the input, the
 * calling user, values passed between handlers (transient values), and after it ran, its result.
 */
public class APIRequest {

	public Entity entity;
	public Long entityId;
	public EntityOperation operation;
	public String convenienceOperationName;
	public InputData inputData;
	public Long userId;
	/** The parent of a child record's request; null for a record of its own. */
	public NavigationInfo navigationInfo;
	public final RequestPolicy requestPolicy = new RequestPolicy();
	public AuthInfo authInfo;
	/** The path of the request under /api/v3; null for an in-process one. */
	public String reqPath;
	/** Whether the program itself makes the request (in-process), not a client. */
	public boolean isInternalReq;
	/** The request that this one runs inside of, for a child record; null for a request of its own. */
	public APIRequest parentRequest;
	public EntityOrRelationshipResponse er;
	public APIResult result;
	private final Map<String, Object> transientValues = new HashMap<>();
	private boolean ownTxn;

	public APIRequest(Entity entity, Long entityId, EntityOperation operation, String convenienceOperationName, InputData inputData, Long userId) {
		this.entity = entity;
		this.entityId = entityId;
		this.operation = operation;
		this.convenienceOperationName = convenienceOperationName;
		this.inputData = inputData;
		this.userId = userId;
		if (inputData != null) {
			inputData.setEntityId(entityId);
		}
	}

	/** A request of the program itself (or of a client) on the records of the input's entity, as the user (null: the thread's). */
	public static APIRequest getInstance(InputData inputData, String reqPath, boolean isInternalReq, EntityOperation operation, boolean fromClient,
			Long userId) {
		APIRequest request = new APIRequest(inputData.getEntity(), null, operation, null, inputData,
				userId != null ? userId : com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId());
		request.reqPath = reqPath;
		request.isInternalReq = isInternalReq;
		request.requestPolicy.fromClient = fromClient;
		return request;
	}

	/** Whether the web client made the request. */
	public boolean isFromWebClient() {
		return Boolean.TRUE.equals(getTransientValue("fromWebClient"));
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	/** Runs the request through its entity's handler; sets and returns its result. */
	public APIResult execute() {
		APIContext.push(this);
		try {
			result = entity.getHandler().process(this);
		} finally {
			APIContext.pop();
		}
		er = result.er;
		return result;
	}

	/** Whether the program itself makes the request. */
	public boolean isInternalCall() {
		return isInternalReq;
	}

	public String getEntityOrRelationshipName() {
		return entity.getName();
	}

	public boolean isSubRequest() {
		return parentRequest != null;
	}

	/** A request that runs inside another one: on a child record of the other's record. */
	public static class SubApiRequest extends APIRequest {

		public SubApiRequest(APIRequest parent, Entity entity, Long entityId, EntityOperation operation, InputData inputData) {
			super(entity, entityId, operation, null, inputData, parent.userId);
			parentRequest = parent;
		}

		public APIRequest getParentRequest() {
			return parentRequest;
		}
	}

	/** Begins a transaction of the request's own where the thread has none; endTxn rolls back what is left open. */
	public void beginTxn() throws Exception {
		TransactionManager tm = ResourcesUtil.getInstance().getUserTransaction();
		if (tm.getStatus() == Status.STATUS_NO_TRANSACTION) {
			tm.begin();
			ownTxn = true;
		}
	}

	public void commitTxn() throws Exception {
		if (ownTxn) {
			ownTxn = false;
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}
	}

	public void endTxn() {
		if (ownTxn) {
			ownTxn = false;
			try {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * How the request runs: without the caller's role check (in-process calls of the program), from
	 * the client over HTTP, without the validators' basic checks.
	 */
	public static class RequestPolicy {
		public boolean skipAuthorization;
		public boolean fromClient;
		public boolean skipBasicValidation;
	}
}
