package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;

/**
 * The users' in-app notifications as cached: what is cached of them is dropped when new ones are
 * added, so their next read sees them.
 */
public class NotificationOperationHandler {

	private static final NotificationOperationHandler INSTANCE = new NotificationOperationHandler();

	public static NotificationOperationHandler getInstance() {
		return INSTANCE;
	}

	public void updateUserNotificationsCache(DataObject added) {
		CacheManager.getCacheRepository().tableChanged("UserNotifications");
	}
}
