package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;

/**
 * Workflow rules of a module.
 */
public class WorkFlowRuleUtil {

	/** The request's workflow transient object ("workflow_transient_object"), made and kept where it has none. */
	public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest request) {
		Object object = request.getTransientValue("workflow_transient_object");
		if (!(object instanceof WorkFlowTransientObject)) {
			object = new WorkFlowTransientObject();
			request.setTransientValue("workflow_transient_object", object);
		}
		return (WorkFlowTransientObject) object;
	}
}
