package com.calvodex.sdpod.v3api.notification;

/**
 * What a notification request's steps tell each other: whether to send it, to check it, to set its
 * visibility, to rewrite its types, to record it in the module's history and to run triggers.
 */
public class NotificationTransientObject {

	private boolean skipSetVisibilityMode;
	private boolean canSkipNotifyBaseValidation;
	private boolean skipSendNotification;
	private boolean isSystemNotification;
	private boolean skipReplaceNotificationTypes;
	private boolean isModuleHistoryNeeded = true;
	private boolean isTriggerCanBeInvoked = true;
	private boolean isFromMergeRequest;
	private boolean skipRuleExecutionForSystemMail;

	/** Whether the notification is added while requests are merged. */
	public boolean getIsFromMergeRequest() {
		return isFromMergeRequest;
	}

	public void setIsFromMergeRequest(boolean fromMerge) {
		isFromMergeRequest = fromMerge;
	}

	/** Whether a system notification runs no rules. */
	public boolean getSkipRuleExecutionForSystemMail() {
		return skipRuleExecutionForSystemMail;
	}

	public void setSkipRuleExecutionForSystemMail(boolean skip) {
		skipRuleExecutionForSystemMail = skip;
	}

	public boolean getSkipSetVisibilityMode() {
		return skipSetVisibilityMode;
	}

	public boolean getCanSkipNotifyBaseValidation() {
		return canSkipNotifyBaseValidation;
	}

	public boolean getSkipSendNotification() {
		return skipSendNotification;
	}

	public void setSkipSendNotification(Boolean skip) {
		skipSendNotification = skip;
	}

	public boolean getIsSystemNotification() {
		return isSystemNotification;
	}

	public boolean getSkipReplaceNotificationTypes() {
		return skipReplaceNotificationTypes;
	}

	public void setSkipReplaceNotificationTypes(Boolean skip) {
		skipReplaceNotificationTypes = skip;
	}

	public boolean getIsModuleHistoryNeeded() {
		return isModuleHistoryNeeded;
	}

	public void setIsModuleHistoryNeeded(Boolean needed) {
		isModuleHistoryNeeded = needed;
	}

	public void setIsTriggerCanBeInvoked(Boolean invoked) {
		isTriggerCanBeInvoked = invoked;
	}
}
