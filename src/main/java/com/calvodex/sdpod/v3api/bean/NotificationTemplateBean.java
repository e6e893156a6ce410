package com.calvodex.sdpod.v3api.bean;

/**
 * A notification template: name, module, notification type, mode (E-Mail or SMS) and display name.
 */
public class NotificationTemplateBean extends EntityBeanObject {

	public String getName() {
		return optString("name", null);
	}

	public String getModuleName() {
		return optString("module", null);
	}

	public void setModuleName(String module) {
		put("module", module);
	}

	public String getNotificationType() {
		return isNull("notification_type") ? null : optString("notification_type");
	}

	public void setNotificationType(String type) {
		put("notification_type", type);
	}

	/** The mode given, or else that of the notification type (one ending in _SMS is an SMS one). */
	public String getModeValue() {
		String type = getNotificationType();
		return has("mode") && !isNull("mode") ? optString("mode") : type != null && type.endsWith("_SMS") ? "SMS" : null;
	}

	public void setModeValue(String mode) {
		put("mode", mode);
	}

	public void setDisplayName(String displayName) {
		put("display_name", displayName);
	}
}
