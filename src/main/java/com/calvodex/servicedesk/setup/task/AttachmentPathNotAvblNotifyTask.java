/*
 * Emails each organisation admin that has a non-empty address in cached AaaContactInfo, using the
 * subject and content of the "AttachmentPathNotAvblNotify" notification. The "$User" placeholder
 * is replaced with the recipient's first name, looked up by email address. Content is sent as HTML
 * or plain text according to the notification HTML setting. A failed send for one recipient is
 * logged and the rest still get mail; any other exception ends the task after being logged.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class AttachmentPathNotAvblNotifyTask implements Task{
	
	private static final Logger LOGGER = Logger.getLogger(AttachmentPathNotAvblNotifyTask.class.getName());
	@Override
	public void executeTask(TaskContext taskcontext) {
		 LOGGER.log(Level.INFO,"AttachmentPathNotAvblNotifyTask start...");
		try
		{
			ArrayList orgAdminUsers = MDHSettings.getInstance().getAllOrganizationAdmins();
			ArrayList<String> emailids = new ArrayList<String>();
			for(Object userId:orgAdminUsers)
			{
				// Admins missing from the cache or without a contact row are skipped silently.
				DataObject aaaConInfoDo = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
				String sdOrgAdminMailId = null;
				if(aaaConInfoDo!=null)
				{
					if(aaaConInfoDo.containsTable("AaaContactInfo")){
						sdOrgAdminMailId = (String)aaaConInfoDo.getFirstValue("AaaContactInfo","EMAILID");
						if( sdOrgAdminMailId != null && !sdOrgAdminMailId.isEmpty()){
							emailids.add(sdOrgAdminMailId);
						}
					}
				}
			}
			DataObject dob = NotificationFactory.getInstance().getNotificationDetails("AttachmentPathNotAvblNotify");
			// If the template or its content row is missing, nothing is sent and nothing is
			// logged.
			if (dob != null && dob.containsTable("NotificationContent") && dob.getRow("NotificationContent") != null) 
			{
				if(!emailids.isEmpty())
				{
					Row nRow = dob.getRow("NotificationContent");
					String subject = (String)nRow.get("SUBJECT");
					String desc = (String)nRow.get("CONTENT");
					String contenttype = "text/html";
					// Example: with HTML notifications disabled, the same content is sent as
					// "text/plain".
					if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
						contenttype = "text/plain";
					}
					for(String email : emailids){
						// Reset from the template on each pass, so one recipient's name is never
						// carried into the next message.
						String tempDesc = desc;
						// Stays empty when no AaaUser row is found, so "$User" is replaced with
						// nothing.
						String userName = "";
						try{
							JSONObject userJson = new JSONObject();
							// JSONObject.put returns the same object, so the lookup receives
							// {"email_id": email}.
							DataObject userDO = UserAPIUtil.getInstance().getUserDO(userJson.put("email_id", email), null);
							if(userDO != null && userDO.containsTable("AaaUser")){
								userName=(String)userDO.getFirstValue("AaaUser","FIRST_NAME");
							}
							if(tempDesc.contains("$User")){
								// The "$" is escaped for the regex, and quoteReplacement makes any
								// "$" or "\" in a name literal; for example, "Hi $User" with "Ann"
								// becomes "Hi Ann".
								tempDesc = tempDesc.replaceAll("\\$User", Matcher.quoteReplacement(userName));
							}
							NotificationFactory.getInstance().sendMailNotification(email, subject, tempDesc, null, contenttype);
						}catch(Exception ex){
							LOGGER.log(Level.SEVERE,"Exception while sending Path Not Available Mail Notification: ",ex);
						}
					}
				}
				else
				{
					LOGGER.log(Level.INFO,"Email ids to notify path not available notification is empty");
				}
			}	
		}
		
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while sending path not available mail Notification", ex);
		}
		LOGGER.log(Level.INFO,"AttachmentPathNotAvblNotifyTask end...");
	}
	 @Override
     public void stopTask()
     {
         
     }

}
