package com.calvodex.servicedesk.notification.persistence;

import com.adventnet.persistence.DataObject;

/**
 * Picks the recipients of a dynamic (in-app) notification as it is built: it adds their
 * UserNotifications rows to the notification's DataObject, or deletes its DynamicNotifications row
 * to drop it. refDO holds the record the notification is about.
 */
public interface CustomNotificationHandler {

	void handleDataObject(DataObject refDO, DataObject dObj) throws Exception;
}
