package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * What a run of a module's workflows works on: the record, when it runs (before or after the
 * write), the module, the operation, the module's workflow configuration and the user who made the
 * change.
 */
public class WorkFlowExecutionIO {

	public final EntityDOHolder bindings;
	public final WorkFlowConfig.WorkFlowInvocationType invocationType;
	public final String baseEntityName;
	public final EntityOperation entityOperation;
	public final WorkFlowConfig entityWorkFlowConfig;
	public final Long workFlowInvokerUserID;

	public WorkFlowExecutionIO(EntityDOHolder bindings, WorkFlowConfig.WorkFlowInvocationType invocationType, String baseEntityName,
			EntityOperation entityOperation, WorkFlowConfig entityWorkFlowConfig, Long workFlowInvokerUserID) {
		this.bindings = bindings;
		this.invocationType = invocationType;
		this.baseEntityName = baseEntityName;
		this.entityOperation = entityOperation;
		this.entityWorkFlowConfig = entityWorkFlowConfig;
		this.workFlowInvokerUserID = workFlowInvokerUserID;
	}
}
