package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.NotificationTemplateValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sets the delivery mode of a notification template and, for internal requests, a localizable
 * display name.
 */
public class NotificationTemplateTransformer extends DefaultEntityTransformer {

	private static Logger logger = Logger.getLogger(NotificationTemplateTransformer.class.getName());
	
	public NotificationTemplateTransformer(Entity e) {
		super(e);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// The default transform runs first. The entity must be a NotificationTemplateBean or the
		// cast below throws.
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		NotificationTemplateBean notifBean = (NotificationTemplateBean)entityJson;
		
		String notifyType = notifBean.getNotificationType();
		String mode = NotificationTemplateValidator.EMAIL;
		// A type ending in "_SMS" or starting with "BusinessRule_SMS" means SMS. Anything else,
		// including a null or empty type, stays email. For example, "Custom_SMS" gives SMS and
		// "TechIntimation_E-Mail" gives email.
		if(notifyType != null && !notifyType.equals("") && (notifyType.endsWith("_SMS") || notifyType.startsWith("BusinessRule_SMS"))) {
			mode = NotificationTemplateValidator.SMS;
		}

		// The bridge is created by reflection from its class name on every call. If the class
		// cannot be loaded or instantiated, the whole transform throws.
		AeSdpBridgeInterface sdpBridge =(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		
		// The display name is replaced only for internal requests. External callers keep the
		// stored value.
		if(APIContext.getAPIRequest().isInternalReq) {
			// Module names are compared case-insensitively, and only Request, Notes and Approval
			// qualify.
			if("Request".equalsIgnoreCase(notifBean.getModuleName()) || "Notes".equalsIgnoreCase(notifBean.getModuleName()) || "Approval".equalsIgnoreCase(notifBean.getModuleName())){
				// Only types that the bridge lists as image-supported get a new display name.
				if(notifyType != null && sdpBridge.getImageSupportedNotifyTypeFromRules().contains(notifyType)) {
				// This is a resource-bundle key, not text; getTransformedValue resolves it for the
				// user. A type missing from the key map sets the display name to null.
				String notifyDisplayName=getKeyForNotificationType(notifyType);
				notifBean.setDisplayName(notifyDisplayName);
				}
			}
		}
		// The mode is set on every template, whichever branches above ran.
		notifBean.setModeValue(mode);
	}

	@Override
	public Object getValueToStore(Field field, Object jsonValue) throws Exception {
		// Stored content is never null. A null value, JSON null and the empty string are all
		// stored as "".
		jsonValue = super.getValueToStore(field, jsonValue);
		if("content".equalsIgnoreCase(field.getName())){
			if(jsonValue == null || JSONObject.NULL.equals(jsonValue) || "".equals(jsonValue.toString())){
				jsonValue = "";
			}
		}
		return jsonValue;
	}
	
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		// The display name is resolved through the logged-in user's resource bundle before it is
		// returned.
		if("display_name".equals(field.getName())){
			// A null or empty name falls back to a generic notification-template key, so some
			// bundle key is always looked up.
			if(value == null || "".equals(value)){
				value = "sdp.admin.change.stageandstatus.notificationtemplate";
			}
			
			String displayName = (String)value;
			SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
			// If the lookup throws, the key itself is returned as the display name.
			try{
				displayName=bnd.getString(displayName);
			}catch(Exception e) {
				//don't do anything
			}
			return displayName;
		}
		return super.getTransformedValue(field, value, listInfo);
	}
	
	/**
	 * Maps a notification type to a resource-bundle key for its display name. An unknown type
	 * returns null. The map is rebuilt on each call.
	 */
	private String getKeyForNotificationType(String notificationType) {
		HashMap<String,String> keyNotificationTypePair = new HashMap<String, String>();
		
		// Technician Notifications and Technician Wise Notifications
		keyNotificationTypePair.put("TechIntimation_E-Mail","sdp.admin.notificationrules.customize.notify.tmailadd"); // Request Assigned To Technician
		keyNotificationTypePair.put("Technician_E-Mail","sdp.admin.notificationrules.customize.notify.tmailassign"); //	Request Reassigned To New Technician					
		keyNotificationTypePair.put("Technician_Thread_E-Mail","sdp.admin.notificationrules.customize.notify.tconversationadd"); // Request Wise Conversation Posted By Technician
		keyNotificationTypePair.put("Technician_RequesterEdit_E-Mail","sdp.admin.notificationrules.customize.notify.requesteredit");
		keyNotificationTypePair.put("RequestForward_E-Mail","sdp.admin.notificationrules.customize.notify.forward"); // Notify Forward Request by Tech
		keyNotificationTypePair.put("RequestReply_E-Mail","sdp.admin.notificationrules.customize.notify.reply"); // Notify Request Reply to Requester by Tech
		keyNotificationTypePair.put("ReqTechNotify_E-Mail","notificationrules.customize.notify.technician");
		keyNotificationTypePair.put("QueueReqTechNotify_E-Mail", "sdp.admin.notificationrules.customize.notify.addedtogroup");
		keyNotificationTypePair.put("UnpickedQueueReqTechNotify_E-Mail", "sdp.admin.notificationrules.customize.notify.tqunpick");
		keyNotificationTypePair.put("TechSLAEscalation_E-Mail","sdp.admin.notificationrules.slaoverdue");
		//Approval-Request
		keyNotificationTypePair.put("Approval_Request_Level1","sdp.admin.notificationrules.customize.notify.approval");
		keyNotificationTypePair.put("Approval_Request_Level2","sdp.admin.notificationrules.customize.notify.approval");
		keyNotificationTypePair.put("Approval_Request_Level3","sdp.admin.notificationrules.customize.notify.approval");
		keyNotificationTypePair.put("Approval_Request_Level4","sdp.admin.notificationrules.customize.notify.approval");
		keyNotificationTypePair.put("Approval_Request_Level5","sdp.admin.notificationrules.customize.notify.approval");
		keyNotificationTypePair.put("ApproveAction_Request","sdp.admin.notificationrules.customize.notify.approvalaction");	//Approvers Action Notification
		//Approve if Requester is approver
		keyNotificationTypePair.put("ApproveIfRequesterIsAppr","sdp.admin.notificationrules.notifyautomateapprovalforrequester");
		//Approve if approved
		keyNotificationTypePair.put("ApproveIfAlreadyApproved","sdp.admin.notificationrules.notifyautomateapproval");
		keyNotificationTypePair.put("AddedNotes_E-Mail","sdp.admin.notificationrules.customize.notify.notesattached");
		keyNotificationTypePair.put("RequestResolved_E-Mail","sdp.admin.notificationrules.customize.notify.requestresolved");//Request Resolved 
		keyNotificationTypePair.put("RequestReOpened_E-Mail","sdp.admin.notificationrules.customize.notify.requestreopened");
		keyNotificationTypePair.put("RequestCloseTechNotify_E-Mail","sdp.admin.notificationrules.customize.notify.techclosed");
    	keyNotificationTypePair.put("RequestingForCancelAll_E-Mail","sdp.admin.notificationrules.notifytech.requestcancel"); //Request For Cancellation - Respective Technicians
        keyNotificationTypePair.put("RevertCancelRequestAll_E-Mail","sdp.admin.notificationrules.notifytech.revert.requestcancel"); //Revert Request For Cancellation - Respective Technicians
        keyNotificationTypePair.put("TechsOnRequestCancelled_E-Mail","sdp.admin.notificationrules.notifytech.revert.requestcanceled"); //Request Cancelled - Respective Technicians
        keyNotificationTypePair.put("ReqOnRequestingCancel_E-Mail","sdp.admin.notification.customize.requester.cancel.requested"); //Request For Cancellation - Requester
        keyNotificationTypePair.put("ReqOnRevertCancel_E-Mail","sdp.admin.notification.customize.requester.revoke.cancel"); //Revert Request For Cancellation - Requester
        keyNotificationTypePair.put("ReqOnCancelled_E-Mail","sdp.admin.notification.customize.requester.rquest.canceled"); //Request Cancelled - Requester
        keyNotificationTypePair.put("TechOnRequestingCancel_E-Mail","sdp.admin.notification.customize.technician.cancel.requested"); //Request For Cancellation - Technician
        keyNotificationTypePair.put("TechOnRevokeCancel_E-Mail","sdp.admin.notification.customize.technician.revoke.cancel"); //Revert Request For Cancellation - Technician
        keyNotificationTypePair.put("TechOnCancelled_E-Mail","sdp.admin.notification.customize.technician.rquest.canceled"); //Request Cancelled - Technician
        keyNotificationTypePair.put("TechFRSLAEscalation_E-Mail", "sdp.admin.notificationrules.frslaoverdue");
	    keyNotificationTypePair.put("EditQueueReqTechNotify_E-Mail", "sdp.admin.notificationrules.customize.notify.updatedtogroup");
	    keyNotificationTypePair.put("EmailCCUsers_NewRequest_E-Mail", "sdp.admin.notificationrule.notifyemailccusers.recreceived");
	    keyNotificationTypePair.put("EmailCCUsers_ReqResolved_E-Mail", "sdp.admin.notificationrule.notifyemailccusers.recresolved");
	    keyNotificationTypePair.put("EmailCCUsers_ReqClosed_E-Mail", "sdp.admin.notificationrule.notifyemailccusers.recclosed");
	    keyNotificationTypePair.put("DCTaskUpdate", "sdp.admin.notification.dcupdate");
	    keyNotificationTypePair.put("Notify_Req_On_Tech_Thread_E-Mail", "sdp.admin.notificationrules.notify.requester.ontechreply"); // Request Wise Conversation Posted By Technician to Requester
	    keyNotificationTypePair.put("Share_Tech_E-Mail", "sdp.admin.notificationrules.customize.share.request.tech"); // Notfication to Technicians when request shared to them
	    keyNotificationTypePair.put("Share_User_E-Mail", "sdp.admin.notificationrules.customize.share.request.user"); // Notification to Enduser when request shared to them
	    // Shares its key with ApproveAction_Request, so both show the same display name.
	    keyNotificationTypePair.put("NotifyReqOnRequestApproveOrReject", "sdp.admin.notificationrules.customize.notify.approvalaction");	//Notification to Requester On (Approved/Rejected) Approval'
	    keyNotificationTypePair.put("RecommendTemplate_E-Mail", "sdp.request.notification.recommend.title");
	    keyNotificationTypePair.put("Request_Notes_Mention", "note.mention.notify.template");
        keyNotificationTypePair.put("NotifyOnOrgRoleUnResolved_Email", "approval.org.role.not.resolved.notify");

        keyNotificationTypePair.put("ServiceSLAUpdate_Requester_E-Mail","notification.servicesla.change.toreq"); //Notification to Requester On ServiceSLA update
        keyNotificationTypePair.put("ServiceSLAUpdate_Technician_E-Mail","notification.servicesla.change.totech"); //Notification to Technician while update ServiceSLA
        
        keyNotificationTypePair.put("notifyReqOnRequestMove","request.move.notificationrules.requester.move");
        keyNotificationTypePair.put("NotifyReqOnApprovalClarificationAdd","sdp.admin.notificationrules.customize.notify.req.approvalclarifadd"); // Notification to Requester/Requested when Clarification is added for an approval request by Requester/Requested
        keyNotificationTypePair.put("NotifyApprOnApprovalClarificationReply","sdp.admin.notificationrules.customize.notify.appr.approvalclarifreply"); // Notification to Requester/Approver when Clarification is replied for an approval request by Requester/Requested
        keyNotificationTypePair.put("NotifyReqOnApprovalClarificationReply","sdp.admin.notificationrules.customize.notify.req.approvalclarifreply"); // Notification to Requester/Requested when Clarification is replied for an approval request by Approver
        keyNotificationTypePair.put("NotifyNewReqOnPendingClarification","sdp.admin.notificationrules.customize.notify.newreq.pendingclarif"); // Notification to Requester when New Request is created and still pending with Clarification from the same requester
		
        //Requester notifications

		keyNotificationTypePair.put("RequesterAck_E-Mail", "sdp.admin.notificationrules.customize.notify.rmailadd"); // Request Created
		keyNotificationTypePair.put("RequesterUpdate_E-Mail", "sdp.admin.notificationrules.customize.notify.rupdated"); // Technician Posted Conversation
		keyNotificationTypePair.put("RequesterInfo_E-Mail", "sdp.admin.notificationrules.customize.notify.rclosed"); // Request Closed
		keyNotificationTypePair.put("RequesterAck_Thread_E-Mail", "sdp.admin.notificationrules.customize.notify.rconversationadd"); // Request Wise Conversation Posted By Requester to Technician
		
		// Auto IM types send instant messages to the editor, requester or technician rather than
		// e-mail.
		keyNotificationTypePair.put("Auto_IM_RequestWaiting_Editor", "sdp.admin.notificationrules.customize.notify.im.waiting.editor"); // Auto IM Request Waiting to Request Editor
		keyNotificationTypePair.put("Auto_IM_RequestWaiting_Requester", "sdp.admin.notificationrules.customize.notify.im.waiting.requester"); // Auto IM Request Waiting to Requester
		keyNotificationTypePair.put("Auto_IM_RequestUpdated_Requester", "sdp.admin.notificationrules.customize.notify.im.updated.requester"); // Auto IM Request Updated to Requester
		keyNotificationTypePair.put("Auto_IM_RequestWaiting_EditorModified", "sdp.admin.notificationrules.customize.notify.im.modified.editor"); // Auto IM Request Modified to Request Editor
		keyNotificationTypePair.put("Auto_IM_RequestWaiting_EditorCancelled", "sdp.admin.notificationrules.customize.notify.im.cancelled.editor"); // Auto IM Request Cancelled to Request Editor
		keyNotificationTypePair.put("Auto_IM_RequestWaiting_Requester_EditorModified", "sdp.admin.notificationrules.customize.notify.im.modified.requester"); // Auto IM Request Modified to Requester
		keyNotificationTypePair.put("Auto_IM_RequestUpdated_Technician", "sdp.admin.notificationrules.customize.notify.im.updated.technician"); // Auto IM Request Updated to Technician
		
		keyNotificationTypePair.put("RequestAssignReqrNotify_E-Mail", "sdp.admin.notificationrules.customize.notify.im.assigntech.requester"); //RequestAssignReqrNotify

		keyNotificationTypePair.put("RequestRejection_E-Mail", "sdp.request.create.new.mail.reject.title");
		
		return keyNotificationTypePair.get(notificationType);
	}
}
