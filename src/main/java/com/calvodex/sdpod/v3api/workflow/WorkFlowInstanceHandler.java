package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * A handler that names the API path of its records' operations for workflow actions.
 */
public interface WorkFlowInstanceHandler {

	enum ENTITY_OPERATION_TYPE {
		ADD, UPDATE, DELETE
	}

	String getAPIURLPath(ENTITY_OPERATION_TYPE operation, EntityBeanObject bean);
}
