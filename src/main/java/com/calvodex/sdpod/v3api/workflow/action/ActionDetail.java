package com.calvodex.sdpod.v3api.workflow.action;

/**
 * What an action of a rule is to do, and the dispatcher that does it.
 */
public interface ActionDetail {

	/** The module whose record the action works on. */
	String getBaseEntityName();

	Class<?> getActionDispatcherClass();

	/** Whether the action changes the record before it is written (else after, through a request of its own). */
	boolean isPreDBAction();
}
