package com.calvodex.servicedesk.notification.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;

/**
 * Hands new in-app notifications (DynamicNotifications with their UserNotifications) on to their
 * users. This application keeps no browser sessions open to push to, so the users read them from
 * the stored rows; the hand-on is logged.
 */
public class NotificationActionInvoker {

	private static final Logger LOGGER = Logger.getLogger(NotificationActionInvoker.class.getName());
	private static final NotificationActionInvoker INSTANCE = new NotificationActionInvoker();

	public static NotificationActionInvoker getInstance() {
		return INSTANCE;
	}

	public void pushNotification(DataObject notifications) {
		List<Object> users = new ArrayList<>();
		notifications.getRows("UserNotifications").forEachRemaining(row -> users.add(row.get("USERID")));
		LOGGER.log(Level.INFO, "In-app notification {0} for users {1}", new Object[] { notifications.getFirstValue("DynamicNotifications", "NOTIFY_TYPE"), users });
	}
}
