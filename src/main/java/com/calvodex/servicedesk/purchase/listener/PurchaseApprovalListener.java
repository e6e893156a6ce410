/*
 * Keeps purchase orders in step with their multi-level approval workflow. postDB runs after
 * approval mails are sent and uses the mail results to set approval, level and order statuses
 * through update API calls. postApprovalAction runs after an approver approves or denies. It
 * decides whether the level advances, writes the order's new status and tooltip comment, records a
 * denial in ApprovalHistory and then sends notifications. afterDBEvent resets the order's approval
 * levels when approvals or levels are added, deleted or have their rule changed. Exceptions in
 * postDB and postApprovalAction are printed and swallowed, so callers never see them.
 */
package com.calvodex.servicedesk.purchase.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseApprovalListener extends MLAModuleListener{
	
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static PurchaseApprovalListener purchaseApprovalListener = null;
	private PurchaseApprovalListener(){}

	public static PurchaseApprovalListener getInstance(){
		if(purchaseApprovalListener == null){
			purchaseApprovalListener = new PurchaseApprovalListener();
		}
		return purchaseApprovalListener;
	}

	public String getApprovalReplyInfo() throws Exception{
		// Reads the configured reply action for pending-approval notification mails from global
		// configuration.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("POPendingApprovalNotification", "ApprovalEmailReplyAction");
	}

	public void postDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation, Map<String, List<String>> unresolvedRoles){
		try{
			// The update result must carry the arrays mail_sent_failed_approvals,
			// empty_email_approvals and mail_sent_success_approvals; getJSONArray throws if one is
			// absent, and the catch below absorbs it.
			JSONObject approvalResult=apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approval");
			// Runs only when no mail failed and at least one approver had no email address; only
			// the first such approver name is handled.
			if(approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty() && !approvalResult.getJSONArray("empty_email_approvals").isEmpty()){
				String approverName=approvalResult.getJSONArray("empty_email_approvals").optString(0);
				// For module "purchase", moduleId 5 and levelId 7 this builds
				// "/purchases/5/approval_levels/7/approvals".
				String url = "/"+module+"s"+"/"+moduleId+"/"+"approval_levels"+"/"+levelId+"/"+"approvals";
				JSONObject list_info = new JSONObject();
				// Finds the level's approval whose approver name equals the name taken from
				// empty_email_approvals.
				JSONObject searchRule = new JSONObject().put("field", "approver.name").put("condition", "eq").put("value", approverName);
				list_info.put("search_criteria", searchRule);
				APIRequest apireq  = SDPAPIUtil.invokeListAPICall("purchase_approval", list_info, url, userId, true, true);
				JSONObject resultJson = apireq.er.getResultJSON(EntityOperation.GET);
				
				// The first match in the list result is taken as the approval to update.
				JSONObject adminApproval=resultJson.optJSONArray("approvals").optJSONObject(0);
				Long approvalId=adminApproval.optLong("id");
				JSONObject approvalUpdateJSON = new JSONObject();
				// Moves that approval to the pending status id even though no mail could be sent
				// for it.
				approvalUpdateJSON.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));
				String approvalUrl = url+"/"+approvalId;
				SDPAPIUtil.invokeUpdateAPI("purchase_approval", approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, null, false, false);

				// With no failed and no successful mails, every approval on the level lacked an
				// address, so the level itself is also set to pending; its id is passed separately
				// from levelUrl.
				if(approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty() && approvalResult.getJSONArray("mail_sent_success_approvals").isEmpty() ){
					JSONObject approvallevelJSON = new JSONObject();
					approvallevelJSON.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));
					String levelUrl = "/"+module+"s"+"/"+moduleId+"/"+"approval_levels";
					SDPAPIUtil.invokeUpdateAPI("purchase_approval_level", levelId, levelUrl, approvallevelJSON, userId, true, true, false, false, null, false, false);
				}
			}
			// Independent of the branch above: whenever no mail failed, the order moves to
			// "Pending Approval", updated as the request's own user.
			if(approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty()){
				JSONObject newPOJSONBean = new JSONObject();
				EntityBeanObject newPOStatus = SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Pending Approval"));
				newPOJSONBean.put("status", newPOStatus);
				SDPAPIUtil.invokeUpdateAPI("purchase_order", moduleId, null, newPOJSONBean, apiRequest.userId, true, true, false, true, null, false, false);
				
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

    public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId) {
        try {
        	
        	JSONObject inputJson = new JSONObject();
			
            // Whether all levels are approved is asked of MultiLevelApprovalUtil; this decides
            // below between the final status and a pending comment.
            boolean isAllApproved = MultiLevelApprovalUtil.getInstance().isAllApprovalLevelApproved(module, moduleId, null,apiRequest);
            // level is only used inside the tooltip comments and is raised by one when this action
            // lets the level advance.
            int level = approvalLevel.optInt("level");
        	Long levelId = approvalLevel.optLong("id");
            if (statusId.equals(MultiLevelApprovalUtil.approved)) {
					
                // The level's rule value, "and" or "or", says whether one approval or all
                // approvals complete the level.
                String rule = approvalLevel.optJSONObject("rule").optString("value");
			
                JSONArray approvals = approvalLevel.getJSONArray("approvals");
			
                int approvalCount = approvals.length();
                int approvedCount = 0;

                // Deleted approvals are dropped from the total; approved ones other than the
                // current approval are counted, and the current one is added after the loop.
                for (int i = 0; i < approvals.length(); i++) {
                    JSONObject approval = approvals.getJSONObject(i);
                    Long currApprovalId = approval.getLong("id");
                    if(approval.getBoolean("deleted")) {
                        approvalCount--;
                        continue;
                    }
                    JSONObject currStatus = approval.getJSONObject("status");
                    Long currStatusId = currStatus.getLong("id");
                    if (MultiLevelApprovalUtil.approved.equals(currStatusId) && !approvalId.equals(currApprovalId)) {
                        approvedCount++;
                    }
                }

                // Count the approval being acted on now
                approvedCount++;

                // Under "or" any single approval advances the level; a rule other than "and" or
                // "or" leaves level unchanged.
                if ("or".equalsIgnoreCase(rule)) {
                    level++;
                }
                else if ("and".equalsIgnoreCase(rule)) {
                    if(approvalCount == approvedCount) {
                        level++;
                    }
                }
            }

            // Purchase status ids are resolved by their display names before building the entity
            // beans.
            Long approvedStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Approved");
            Long rejectedStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Rejected");
            EntityBeanObject approvedStatus = SDPAPIUtil.getEntityBeanObject("purchase_status", approvedStatusId);
            EntityBeanObject rejectedStatus = SDPAPIUtil.getEntityBeanObject("purchase_status", rejectedStatusId);
    		
            inputJson.put("history_comments", comments);
	        if (statusId.equals(MultiLevelApprovalUtil.approved)) {
				
	            if (isAllApproved) {
					
	            	// Once all levels are approved, an order whose items are already received gets
	            	// "Items Received" with no tooltip comment; otherwise it gets "Approved" plus
	            	// a timestamped tooltip key.
	            	if(POUtil.getInstance().getPOReceivedStatus(moduleId)){
	            		inputJson.put("status", SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Items Received")));
		            }else{
		            	inputJson.put("status", approvedStatus);
            			inputJson.put("comments", System.currentTimeMillis()+":::"+"ae.purchase.order.listview.tooltip.approved.state");
		            }
				   
	            }
				else{
					// Pending comment format is level:::userId:::time:::key, whereas the rejection
					// comment below starts userId:::level, so readers of these strings must follow
					// each order.
					inputJson.put("comments", level+":::"+userId+":::"+System.currentTimeMillis()+":::"+"ae.purchase.listview.tooltip.pendingapproval.case2");
				}
			}else if (statusId.equals(MultiLevelApprovalUtil.denied)) {
					
					// For module "purchase", moduleId 5 and levelId 7 this targets
					// "/purchases/5/approval_levels/7".
					String url = "/"+module+"s"+"/"+moduleId+"/"+"approval_levels"+"/"+levelId;
					JSONObject approvalLevelUpdateJson = new JSONObject();
					JSONObject userJson = new JSONObject();
					userJson.put("id", userId);
					approvalLevelUpdateJson.put("action_taken_by", userJson);
					approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
					approvalLevelUpdateJson.put("comments", comments);
					approvalLevelUpdateJson.put("status", new JSONObject().put("id", statusId));
					// A denial closes the level with the acting user, time, comments and denied
					// status.
					SDPAPIUtil.invokeUpdateAPI("purchase_approval_level", levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, null, false, false);
					
					
					// The denial is also written straight to the ApprovalHistory table with the
					// same user, level, comments and status.
					DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
	                Row historyRow = new Row("ApprovalHistory");
	                historyRow.set("ACTION_DATE", System.currentTimeMillis());
	                historyRow.set("APPROVAL_LEVEL_ID", levelId);
	                historyRow.set("APPROVEDBY", userId);
	                historyRow.set("COMMENTS", comments);
	                historyRow.set("STATUSID", statusId);
	                dObj.addRow(historyRow);
	                DataAccessUtil.getInstance().update(dObj);
					
					
					
					inputJson.put("status",rejectedStatus);
					inputJson.put("comments", userId+":::"+level+":::"+System.currentTimeMillis()+":::"+comments+":::"+"ae.purchase.order.listview.tooltip.rejected.state");
				}
			// The request's "mode" transient value is forwarded only when present; otherwise null
			// is passed.
			HashMap transientObj = null;
			if(apiRequest.getTransientValue("mode") != null){
				transientObj = new HashMap();
				transientObj.put("mode", (String) apiRequest.getTransientValue("mode"));				
			}        	
        	// The order is updated for every status; for one that is neither approved nor denied,
        	// inputJson holds only history_comments.
        	SDPAPIUtil.invokeUpdateAPI("purchase_order", moduleId, null, inputJson, userId, true, true, false, true, transientObj, false, false);
        	
        	// poStatus stays null for any status other than approved or denied.
        	String poStatus=null;
        	if (statusId.equals(MultiLevelApprovalUtil.approved)){
        		poStatus="Approved";
        	}else if (statusId.equals(MultiLevelApprovalUtil.denied)) {
				poStatus="Rejected";
			}
        	// Defaults: notifications on and an empty recipient string, unless the request's
        	// transient values override them.
        	Boolean isNotifyEnabled=true;
        	String approverNotifyto="";
        	String ownerMailId= new POUtil().getPOOwnerMailID(moduleId.toString());
        	String mailSubject = null;
        	if(apiRequest.getTransientValue("mailSubject") != null){
				mailSubject = (String) apiRequest.getTransientValue("mailSubject");      
			}
        	if(apiRequest.getTransientValue("isNotifyEnabled") != null){
        		isNotifyEnabled=(Boolean) apiRequest.getTransientValue("isNotifyEnabled");
        	}
        	// A supplied "notifyto" replaces the computed list. Otherwise the approver addresses
        	// for the approver's level are joined and the owner address appended when it is not
        	// already a substring of that text.
        	if(apiRequest.getTransientValue("notifyto") != null){
        		approverNotifyto=(String) apiRequest.getTransientValue("notifyto");
        	}else{
        		List approverMailIds = PurchaseOrderAPIUtil.getInstance().getAllApproverMailIDs(moduleId, POUtil.getInstance().getApprovalLevelOfApprover(moduleId));
        		approverNotifyto = PurchaseOrderAPIUtil.getInstance().getMailIDsAsString(approverMailIds);
        		if (approverNotifyto.indexOf(ownerMailId) < 0) {
        			approverNotifyto = approverNotifyto + ","+ownerMailId;
        		}
        	}
			// Sends the approval or rejection notification for the order with the chosen subject,
			// comments and recipients.
			POUtil.getInstance().notifyPOAction(null, poStatus, moduleId,mailSubject, comments, userId,approverNotifyto, null, isNotifyEnabled, null);
			
			// Only rejections additionally notify the technicians associated with the order.
			if(statusId.equals(MultiLevelApprovalUtil.denied)){
				POUtil.getInstance().sendNotificationToAssociatedTechnicians("Rejected", moduleId, comments);
			}
			
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Every branch ends in handleResetApprovalLevels for the owning order; any other entity or
     * operation does nothing.
     */
    public void afterDBEvent(EntityEvent event) throws Exception {
    	String entityName=event.request.getEntityOrRelationshipName();
    	EntityOperation operation=event.request.operation;
    	if(("approval".equals(entityName) || ("purchase_approval").equals(entityName)) && EntityOperation.DELETE.equals(operation)) {
    		// An approval sits below its level, which sits below the order, so the order id comes
    		// from the grandparent navigation info.
    		Long moduleId=event.getNavigationInfo().getGrandParentInfo().getParentId();
    		PurchaseOrderAPIUtil.getInstance().handleResetApprovalLevels(moduleId);
    	}else if(("approval".equals(entityName) || ("purchase_approval").equals(entityName)) && EntityOperation.ADD.equals(operation)) {
    		Long moduleId=event.getNavigationInfo().getGrandParentInfo().getParentId();
    		PurchaseOrderAPIUtil.getInstance().handleResetApprovalLevels(moduleId);
    	}else if(("approval_level".equals(entityName) || ("purchase_approval_level").equals(entityName)) && EntityOperation.UPDATE.equals(operation) ) {
    		// Levels are reset only when the rule ({"value": "and"|"or"}) changed; other level edits are ignored.
    		if(event.differingValues.containsKey("rule")) {
        		// A level sits directly below the order, so the parent id is the order id.
        		Long moduleId=event.getNavigationInfo().getParentId();
        		PurchaseOrderAPIUtil.getInstance().handleResetApprovalLevels(moduleId);
        	}
    	}else if( ("approval_level".equals(entityName) || ("purchase_approval_level").equals(entityName)) && EntityOperation.DELETE.equals(operation) ) {
        	Long moduleId=event.getNavigationInfo().getParentId();
    		PurchaseOrderAPIUtil.getInstance().handleResetApprovalLevels(moduleId);
    	}
    }
}
