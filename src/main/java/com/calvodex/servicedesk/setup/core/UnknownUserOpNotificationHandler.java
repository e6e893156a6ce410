/*
 * Adds recipients to an unapproved-requester dynamic notification held in dObj, reading only the
 * SDUser row from refDO. When that user's STATUS is "UNAPPROVED", every user listed in the
 * EscalateToN table of the "Approval_Tech_Notification" details gets an unread UserNotifications
 * row tied to the first DynamicNotifications row. In every other case, the DynamicNotifications
 * rows whose MODULE is "unapproved_requester" are removed from dObj.
 */
package com.calvodex.servicedesk.setup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.servicedesk.notification.persistence.CustomNotificationHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnknownUserOpNotificationHandler implements CustomNotificationHandler{
	

	private static Logger logger = Logger.getLogger(UnknownUserOpNotificationHandler.class.getName());

	@Override
	public void handleDataObject(DataObject refDO,DataObject dObj) throws Exception
	{
		logger.log(Level.INFO,"inside Unknown User notification");
		if(dObj.containsTable("DynamicNotifications")){
			Row dynamicRowObj = dObj.getFirstRow("DynamicNotifications");
			Row sdUserRow = refDO.getRow("SDUser"); // No I18N
			String status = (String) sdUserRow.get("STATUS");
			// Built once before the branch because both delete paths use it, so only rows of the
			// "unapproved_requester" module are removed.
			Criteria crit = new Criteria(Column.getColumn("DynamicNotifications","MODULE"), "unapproved_requester", QueryConstants.EQUAL);
			if ("UNAPPROVED".equals(status)) {
				DataObject dobj = NotificationFactory.getInstance().getNotificationDetails("Approval_Tech_Notification");
				if (dobj.containsTable("EscalateToN")) {
					Iterator itr = dobj.getRows("EscalateToN");
					while (itr.hasNext()) { 
						Row row = (Row) itr.next();// No I18N
						Long userId = (Long) row.get("USERID");// No I18N
						/**
						 * Insert userId for notification
						 */
						Row notifUserRow = new Row("UserNotifications");// No I18N
						// Every recipient row points at the same first DynamicNotifications row,
						// even if dObj holds several.
						notifUserRow.set("DYNAMICNOTIFICATIONID", dynamicRowObj.get("DYNAMICNOTIFICATIONID"));// No I18N
						notifUserRow.set("USERID", userId);// No I18N
						notifUserRow.set("ISREAD", Boolean.FALSE);// No I18N
						dObj.addRow(notifUserRow);
					}
				}
				else{
					// With no EscalateToN recipients configured, the notification is dropped
					// instead of being kept with nobody to notify.
					dObj.deleteRows("DynamicNotifications", crit);
				}
			}
			else{
				dObj.deleteRows("DynamicNotifications", crit);
			}
		}
	}
}
