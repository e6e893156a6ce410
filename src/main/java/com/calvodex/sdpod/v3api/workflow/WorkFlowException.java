package com.calvodex.sdpod.v3api.workflow;

/**
 * A workflow configuration or run that can't go on.
 */
public class WorkFlowException extends Exception {

	public WorkFlowException(String message) {
		super(message);
	}
}
