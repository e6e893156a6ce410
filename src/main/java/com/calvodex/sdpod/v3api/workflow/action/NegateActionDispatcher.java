package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * Stops the change that the rules run on: before the write it fails the request (4001) with the
 * reason. Unlike other actions, its failure is the point, so it is thrown.
 */
public class NegateActionDispatcher extends AbstractActionDispatcher {

	public NegateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
	}

	@Override
	public void fire(EntityDOHolder holder) {
		throw new NegatedException(((NegateActionDetail) actionDetail).negateReason);
	}

	@Override
	protected void fireAction(EntityDOHolder holder) {
	}

	/** The stop of a change, with its reason; the workflow listener turns it into the request's failure. */
	public static class NegatedException extends RuntimeException {

		public NegatedException(String reason) {
			super(reason);
		}

		public SDPAPIException toAPIException() {
			return new SDPAPIException(getMessage(), 4001);
		}
	}

	/** A negate action: its reason. */
	public static class NegateActionDetail extends AbstractActionDetail<NegateActionDetail> {

		private String negateReason;

		public NegateActionDetail(String baseEntityName) {
			super(baseEntityName, WorkFlowConfig.ActionType.NEGATE, NegateActionDispatcher.class);
		}

		public NegateActionDetail setNegateReason(String reason) {
			checkAndThrowReadOnlyError();
			this.negateReason = reason;
			return this;
		}
	}
}
