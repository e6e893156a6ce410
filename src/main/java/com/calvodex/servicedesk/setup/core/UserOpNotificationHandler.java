/*
 * Picks the recipients for a user-operation dynamic notification and writes them into dObj.
 * Holders of the SDAdmin role are chosen when the setup is not MDH, or when NOTIFY_TYPE is
 * "tech-count", "site-association" or "dept-association". Any other type in an MDH setup,
 * including a null type, goes to all organisation admins. The first DynamicNotifications row is
 * then owned by the system user, one UserNotifications row is added per recipient, and the
 * notification is deleted if no recipient rows exist.
 */
package com.calvodex.servicedesk.setup.core;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.notification.persistence.CustomNotificationHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserOpNotificationHandler implements CustomNotificationHandler {

	private static Logger logger = Logger.getLogger(UserOpNotificationHandler.class.getName());

	@Override
	public void handleDataObject(DataObject refDO, DataObject dObj) throws Exception {
		logger.log(Level.INFO, "Inside UserOpNotificationHandler");
		if (dObj.containsTable("DynamicNotifications")) {
			/**
			 * Retrieve Notify users
			 */
			boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
			Row dynamicRowObj = dObj.getFirstRow("DynamicNotifications"); 
			String notifyType = (String) dynamicRowObj.get("NOTIFY_TYPE");
			ArrayList<Long> users = new ArrayList<>();
			// Example: an MDH setup with notifyType "tech-count" takes this branch, while
			// "site-association" falls through to the next check.
			if (!isMDHSetup || (isMDHSetup && "tech-count".equals(notifyType))) {
				ArrayList<String> roleNameAL = new ArrayList<>();
				roleNameAL.add("SDAdmin");
				ArrayList<Long> userIDofSDAdmin = RoleUtils.getInstance().getAllUserForRole(roleNameAL, new ArrayList<Long>());
				users = userIDofSDAdmin;
			}
			else if(isMDHSetup){
				if("site-association".equals(notifyType) || "dept-association".equals(notifyType)){
					ArrayList<String> roleNameAL = new ArrayList<>();
					roleNameAL.add("SDAdmin");
					users = RoleUtils.getInstance().getAllUserForRole(roleNameAL, new ArrayList<Long>());
				}
				else{
					ArrayList orgAdminUsers = MDHSettings.getInstance().getAllOrganizationAdmins();
					// ArrayList.clone gives a shallow copy, so later use of users is separate from
					// the list returned by MDHSettings.
					users = (ArrayList)orgAdminUsers.clone();
				}
			}

			/**
			 * Insert userId for notification
			 */
			Row row = dObj.getFirstRow("DynamicNotifications"); // No I18N
			// The owner is set and saved before any recipients are added, whether or not the
			// notification is deleted further down.
			row.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
			dObj.updateRow(row);
			for(Long userIDofSDAdmin : users){
				Row notifUserRow = new Row("UserNotifications");// No I18N
				notifUserRow.set("DYNAMICNOTIFICATIONID", dynamicRowObj.get("DYNAMICNOTIFICATIONID"));// No I18N
				notifUserRow.set("USERID", userIDofSDAdmin);// No I18N
				dObj.addRow(notifUserRow);
			}
			/**
			 * Delete entry in DynamicNotifications if no users for notification
			 */
			if(!dObj.containsTable("UserNotifications")){
				Criteria c = null;
				// Removes the notification so that no entry is left without recipients.
				dObj.deleteRows("DynamicNotifications", c);
				logger.log(Level.SEVERE, "No users detected to notify. Deleting entry in DynamicNotifications");
			}
		}
	}
}
