package com.calvodex.servicedesk.notification.persistence;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;

import java.util.Map;

/**
 * Builds dynamic (in-app) notifications: the module's handler picks the recipients, and a
 * notification that keeps its row is stored and handed on.
 */
public class DynamicNotificationUtil {

	/** The handler of each module's notifications. */
	private static final Map<String, String> HANDLERS = Map.of("user_operation", "com.calvodex.servicedesk.setup.core.UserOpNotificationHandler",
			"unapproved_requester", "com.calvodex.servicedesk.setup.core.UnknownUserOpNotificationHandler");

	/** The notification of the module's record (refDO holds it), of the type; the stored DataObject, or null where it was dropped. */
	public static DataObject addDynamicNotification(DataObject refDO, String module, Long moduleId, String notifyType) throws Exception {
		DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("DynamicNotifications");
		row.set("MODULE", module);
		row.set("MODULEID", moduleId);
		row.set("NOTIFY_TIME", System.currentTimeMillis());
		row.set("NOTIFY_TYPE", notifyType);
		dObj.addRow(row);
		((CustomNotificationHandler) Class.forName(HANDLERS.get(module)).getDeclaredConstructor().newInstance()).handleDataObject(refDO, dObj);
		if (!dObj.containsTable("DynamicNotifications")) {
			return null;
		}
		DataObject added = ResourcesUtil.getInstance().add(dObj);
		NotificationActionInvoker.getInstance().pushNotification(added);
		return added;
	}
}
