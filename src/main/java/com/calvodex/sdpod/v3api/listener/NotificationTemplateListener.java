/*
 * Writes an admin audit entry when a notification template for the request or notes module is
 * updated and its subject or content changes. Only notification types in the bridge's
 * image-supported list qualify. subject is logged as "title" and content as "description". Any
 * exception is printed and swallowed, so a failure while auditing does not propagate from
 * afterDBEvent.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationTemplateListener implements EntityListener {
	private static Logger logger = Logger.getLogger(NotificationTemplateListener.class.getName());
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		try {
			if(EventType.UPDATE.equals(event.getType())) {
				NotificationTemplateBean eobj = (NotificationTemplateBean)event.new_beanobj;
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				// The module match ignores case, so "Request" or "NOTES" qualify. A null module
				// name or notification type skips auditing.
				if(eobj.getModuleName() != null && (eobj.getModuleName().equalsIgnoreCase("request") || eobj.getModuleName().equalsIgnoreCase("notes")) && eobj.getNotificationType() != null && sdpBridge.getImageSupportedNotifyTypeFromRules().contains(eobj.getNotificationType())) {
					Map<String, FieldDiff> diffValues = event.differingValues;
					if(!diffValues.isEmpty() && (diffValues.containsKey("subject") || diffValues.containsKey("content"))){ 
						List<FieldDiff> historyDiffValues = new ArrayList<>();
						if(diffValues.containsKey("subject")) {
							historyDiffValues.add(new FieldDiff("title",diffValues.get("subject").getOldValue(),diffValues.get("subject").getNewValue()));
						}
						if(diffValues.containsKey("content")) {
							Object oldVal = diffValues.get("content").getOldValue();
							Object newVal = diffValues.get("content").getNewValue();
							// A null or JSON-null side is logged as "". For example, content going
							// from JSON null to "<p>Hi</p>" is logged as "" → "<p>Hi</p>".
							historyDiffValues.add(new FieldDiff("description",(oldVal != null && !JSONObject.NULL.equals(oldVal))?oldVal:"",(newVal != null && !JSONObject.NULL.equals(newVal))?newVal:""));
						}
						// The entry is recorded as an "edit" of "request_notification_rule" for
						// this template's id.
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "request_notification_rule", eobj.getId(), null, null, null));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Answers false when asked whether a failed delete should send a notification.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

}
