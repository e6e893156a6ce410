package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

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
	public NavigationInfo navigationInfo;
	/** In-process calls of the program run without the caller's role check. */
	public boolean skipAuthorization;
	public EntityOrRelationshipResponse er;
	public APIResult result;
	private final Map<String, Object> transientValues = new HashMap<>();

	public APIRequest(Entity entity, Long entityId, EntityOperation operation, String convenienceOperationName, InputData inputData, Long userId) {
		this.entity = entity;
		this.entityId = entityId;
		this.operation = operation;
		this.convenienceOperationName = convenienceOperationName;
		this.inputData = inputData;
		this.userId = userId;
		this.navigationInfo = new NavigationInfo(entity, entityId, entity.getIdentifierField(), null);
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	/** Runs the request through its entity's handler; sets and returns its result. */
	public APIResult execute() {
		result = entity.getHandler().process(this);
		er = result.er;
		return result;
	}
}
