package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * The details of an action of a type: its module and dispatcher, whether it runs after the write,
 * and whether it may still change (a read-only detail refuses its setters).
 */
public abstract class AbstractActionDetail<T extends AbstractActionDetail<T>> implements ActionDetail {

	protected final String baseEntityName;
	protected final WorkFlowConfig.ActionType actionType;
	protected final Class<?> actionDispatcherClass;
	protected boolean readOnly;
	private boolean postDBAction;

	protected AbstractActionDetail(String baseEntityName, WorkFlowConfig.ActionType actionType, Class<?> actionDispatcherClass) {
		this.baseEntityName = baseEntityName;
		this.actionType = actionType;
		this.actionDispatcherClass = actionDispatcherClass;
	}

	@Override
	public String getBaseEntityName() {
		return baseEntityName;
	}

	@Override
	public Class<?> getActionDispatcherClass() {
		return actionDispatcherClass;
	}

	public WorkFlowConfig.ActionType getActionType() {
		return actionType;
	}

	/** IllegalStateException where the detail is read-only. */
	protected void checkAndThrowReadOnlyError() {
		if (readOnly) {
			throw new IllegalStateException("The action detail is read-only");
		}
	}

	@SuppressWarnings("unchecked")
	public T markAsReadOnly(boolean readOnly) {
		checkAndThrowReadOnlyError();
		this.readOnly = readOnly;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T markAsPostDBAction(Boolean postDB) {
		this.postDBAction = Boolean.TRUE.equals(postDB);
		return (T) this;
	}

	@Override
	public boolean isPreDBAction() {
		return !postDBAction;
	}

	@Override
	public String toString() {
		return actionType + " on " + baseEntityName;
	}
}
