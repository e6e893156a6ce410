/*
 * Validates outgoing notifications and prepares them before they are stored. Unless the request
 * policy or the notification transient object allows skipping, validate requires a configured
 * outgoing mail server, with a per-account check under an MSP license. It also requires To
 * recipients that each carry email_id, and it rejects or strips CC and BCC for SMS. preProcess
 * defaults the mode to e-mail. On add, it drops an empty cc, rewrites attachments copied from
 * another module's record using the path from getModuleNavInfo, and flags drafts so they are
 * neither sent nor recorded.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationValidator extends DefaultEntityValidator {

	public NotificationValidator(Entity entity) {
		super(entity);
		
	}
	
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		
		NotificationBean notifyBean = (NotificationBean) currentBean;
				
		// When base validation fails, false is returned at once and none of the notification
		// checks run.
		if(super.validate(diff, currentBean, apiRequest) == false) {
			return false;
		}
		
		if(apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}
		
		NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
		WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
		
		
		if(!notifytrans.getCanSkipNotifyBaseValidation()) {
					
    		// The global outgoing server is checked first. Under an MSP license without one, the
    		// account is resolved from the To and CC addresses and the user, and that account is
    		// checked instead.
    		boolean isOutgoingConfigured = ServiceDeskUtil.getInstance().isOutgoingMailConfigured(null);
			if (ServiceDeskUtil.isMSPLicense() && (!isOutgoingConfigured)) {
				Long accountId = MSPFactory.getMSPDeskUtil().getAccountIdOfOutgoingServer(notifyBean.getEmailTOAsString(), notifyBean.getEmailCCAsString(),
								apiRequest.userId);
				isOutgoingConfigured = ServiceDeskUtil.getInstance().isOutgoingMailConfigured(accountId);
			}
			
			// A missing server is tolerated only when the transient object says sending is
			// skipped, which preProcess sets for drafts.
			if(!isOutgoingConfigured && !notifytrans.getSkipSendNotification()) {
				throw new SDPAPIException("mail.warning", "", 4001, new ArrayList());
			}
			
			// An empty To list is allowed only while the workflow transient object carries a
			// field-update-action validation.
			if((notifyBean.getEmailTO() == null || notifyBean.getEmailTO().length() == 0 )&& (!workFlowTransientObject.validationForFieldUpdateAction.isPresent())) {
				throw new SDPAPIException("apicodes.4012",4012, "to");
			}

			String mode = notifyBean.getMode();
			// For SMS, system notifications fail on a non-empty cc or bcc, while other
			// notifications silently drop those keys.
			if (mode != null && "SMS".equalsIgnoreCase(mode)) {
				if(notifyBean.getEmailBCC() != null && notifyBean.getEmailBCC().length() > 0){
					if (notifytrans.getIsSystemNotification()) {
						throw new SDPAPIException(4001, "bcc");
					} else {
						notifyBean.remove("bcc");
					}
				}
				if(notifyBean.getEmailCC() != null && notifyBean.getEmailCC().length()>0){
					if (notifytrans.getIsSystemNotification()) {
						throw new SDPAPIException(4001, "cc");
					} else {
						notifyBean.remove("cc");
					}
				}
				
			}
			JSONArray emailTo =  notifyBean.getEmailTO();
	    	// The loop guard covers a null To list. A non-object entry gives null from
	    	// optJSONObject, which JSONObject.NULL.equals treats as null, so it fails like an
	    	// entry without email_id.
	    	for (int i = 0; emailTo != null && i < emailTo.length(); i++) {
				JSONObject toObj = emailTo.optJSONObject(i);
				if (JSONObject.NULL.equals(toObj) || !toObj.has("email_id")) {
					throw new SDPAPIException("apicodes.4012",4012, "to");
				}
	    	}
		}
		return true;
	}
	
	/**
	 * Builds one navigation entry for the source record's attachments. For example, module "task"
	 * with id 42 and no entity plural gives "/tasks/42/attachments".
	 */
	protected ArrayList<NavigationInfo> getModuleNavInfo(Long entityId, Long copiedFromModuleID, String copiedFromModule) throws Exception {
		
		ArrayList<NavigationInfo> navInfoList = new ArrayList<NavigationInfo>();
		Entity entity = Entity.getByName(copiedFromModule);
		String pluralName = null;
		if (entity != null) {
			pluralName = entity.getPluralName();
		}
		// Falls back to the module name plus "s" when the entity is unknown or its plural is
		// blank.
		pluralName = ((pluralName != null) && (!"".equals(pluralName.trim()))) ? pluralName : copiedFromModule+"s";
		
		String urlPath = "/"+pluralName +"/"+copiedFromModuleID+"/attachments";
		NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(urlPath);
		navInfoList.add(navigationInfo);

		return navInfoList;
	}

	
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean)
			throws Exception {
		
		NotificationBean notifBean = (NotificationBean) currentBean;
		
		// The mode default applies to every operation, before the add-only steps.
		if(notifBean.getMode()==null){
			notifBean.setMode("E-Mail");
		}
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		if(EntityOperation.ADD == apiRequest.operation){
			// A missing or empty cc is removed so that no empty recipient list is stored on add.
			if(notifBean.getEmailCC() == null || notifBean.getEmailCC().length() == 0){
				notifBean.remove("cc");
			}
			Long copiedFromModuleID = null;
			String copiedFromModule = null;
			JSONObject copiedFromObj = notifBean.optJSONObject("copied_from");
			// optJSONObject returns null when copied_from is absent, and JSONObject.NULL.equals
			// treats that as null; optLong yields 0 for a missing id, hence the zero check below.
			if (!JSONObject.NULL.equals(copiedFromObj)) {
				copiedFromModuleID = copiedFromObj.optLong("id");
				copiedFromModule = copiedFromObj.optString("module");
			}
			Long moduleID = apiRequest.navigationInfo.getParentId();  
			Long userID = apiRequest.userId;
			// Attachments are rewritten only with a non-zero source id, a non-blank source module
			// and a parent id for the current request.
			if (copiedFromModuleID != null && !copiedFromModuleID.equals(0l) && moduleID != null && copiedFromModule != null && !"".equals(copiedFromModule.trim())) {
				JSONArray attachArray = notifBean.getAttachments();
				if(attachArray != null && attachArray.length() > 0){
					ArrayList<NavigationInfo> navInfoList = getModuleNavInfo(moduleID, copiedFromModuleID, copiedFromModule);
					attachArray = NotificationV3APIUtil.getInstance(entity.getParentEntityName()).modifyAttachmentsObject(attachArray, moduleID, copiedFromModuleID, userID, copiedFromModule, apiRequest.reqPath, navInfoList);
					// If the rewrite leaves nothing, the whole add fails rather than storing the
					// notification without its attachments.
					if(attachArray == null || attachArray.length() == 0){
						throw new SDPAPIException(4001, "attachments");
					}
					notifBean.setAttachments(attachArray);
				}
			}
			// Drafts skip type replacement, sending, module history and triggers; the object is
			// stored back under its transient key so later stages read these flags.
			if (notifBean.getIsDraft()) {
				NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
				notifytrans.setSkipReplaceNotificationTypes(Boolean.TRUE);
				notifytrans.setSkipSendNotification(Boolean.TRUE);
				notifytrans.setIsModuleHistoryNeeded(Boolean.FALSE);
				notifytrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
				apiRequest.setTransientValue("notification_transient_object", notifytrans);
				NotificationV3APIUtil.getInstance().handleDraftAttachments(notifBean, apiRequest.reqPath, apiRequest.userId, entity.getName());
			}
		}
	}

}
