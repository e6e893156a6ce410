package com.calvodex.sdpod.v3api.workflow.action;

import org.json.JSONObject;

import com.adventnet.iam.security.IAMSecurityException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

/**
 * An action that makes a v3 API request in-process; its result is kept.
 */
public class InternalAPICallActionDispatcher extends AbstractActionDispatcher {

	private final InternalAPICallDetail.InternalAPICallBuilder builder;
	public InternalAPICallDetail.InternalAPICallResult executedInternalAPICallResult;

	public InternalAPICallActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, InternalAPICallDetail.InternalAPICallBuilder builder) {
		super(workFlowExecutionIO, null);
		this.builder = builder;
	}

	@Override
	protected void fireAction(EntityDOHolder holder) {
		executedInternalAPICallResult = builder.buildAndInvoke();
	}

	/**
	 * The input checks of a request as the security rules make them: the input is the entity's
	 * JSON object under its name (the template), each key of it a field of the entity. An input
	 * that breaks them is refused (IAMSecurityException).
	 */
	public static void doSecurityFrameWorkValidation(String templateName, JSONObject input, String url, String method) {
		Entity entity = Entity.getByName(templateName);
		JSONObject record = input.optJSONObject(templateName);
		if (entity == null || record == null) {
			throw new IAMSecurityException("INVALID_INPUT");
		}
		for (String key : record.keySet()) {
			if (entity.getFieldByName(key) == null) {
				throw new IAMSecurityException("EXTRA_KEY_FOUND_IN_JSON");
			}
		}
	}
}
