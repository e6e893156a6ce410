/*
 * Keeps approval status in step with clarification comments and sends clarification notifications.
 * All ids come from request transient values. Both before and after each write, the event is also
 * passed to the approval listener registered for the current module. After an add, a top-level
 * clarification moves the approval to pending clarification. Adds and updates then send a
 * notification. After a delete, the approval and its level return to pending once nothing still
 * awaits clarification.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.ApprovalClarificationUtil;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApprovalClarificationListener implements EntityListener
{
	public void beforeDBEvent(EntityEvent entityEvent) throws Exception
	{
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		// The module's approval listener is looked up under the "approval_listener" key. In
		// afterDBEvent it runs last, after this class's own handling.
		MLAModuleListener mlaModuleListener = (MLAModuleListener)MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		mlaModuleListener.beforeDBEvent(entityEvent);
	}
	public void afterDBEvent(EntityEvent entityEvent) throws Exception
	{
		APIRequest apiRequest = entityEvent.request;
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		// All three ids are cast to Long and must already be set as transient values when the
		// event fires.
		Long moduleId = (Long)apiRequest.getTransientValue("approval_module_id");
		Long approvalLevelId = (Long)apiRequest.getTransientValue("level_id");
		Long approvalId = (Long)apiRequest.getTransientValue("approval_id");
		if(EventType.ADD.equals(entityEvent.getType()) || EventType.UPDATE.equals(entityEvent.getType()))
		{
			//Change status
			EntityBeanObject bean = entityEvent.new_beanobj;
			CommentBean  commentBean=(CommentBean)bean;
			// A comment with no parent is a new clarification, and one with a parent is a reply to
			// it. Only a new clarification changes the approval status here.
			boolean isClarification = commentBean.getParentID() == null;
			if(EventType.ADD.equals(entityEvent.getType()) && isClarification)
			{
				Long clarificationId = bean.getLong("id");
				ApprovalClarificationUtil.getInstance().changeApprovalStatusToPendingClarification(module, moduleId, approvalLevelId, approvalId, clarificationId, apiRequest);
			}
			boolean sendNotification = true;
			if(EventType.UPDATE.equals(entityEvent.getType()))
			{
				Map<String,FieldDiff> diff = entityEvent.differingValues;
				// An update that changes is_resolved but not content only marks the thread
				// resolved or reopened, so no notification is sent.
				if(diff.containsKey("is_resolved") && !diff.containsKey("content"))
				{
					sendNotification = false;
				}
			}
			if(sendNotification)
			{
				JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest, approvalId);
				JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");
				// The approver id is read only for replies, and top-level clarifications skip the
				// lookup.
				Long approverId = isClarification?null:Long.valueOf(approvalJSON.getJSONObject("approver").getLong("id"));
				// A reply written by the approver notifies the user. Any other reply notifies the
				// approver.
				String notifyType = isClarification?"notify-clarification-add":(commentBean.getCommentOwner().equals(approverId)?"notify-user-on-clarification-reply":"notify-approver-on-clarification-reply");
				ApprovalClarificationUtil.getInstance().notifyApprovalClarification(bean, module, moduleId, notifyType,approvalJSON, levelJSON);
			}
		}
		if(EventType.DELETE.equals(entityEvent.getType()))
		{
			Long clarificationId = apiRequest.entityId;
			// The approval goes back to pending only when none of its clarifications are still
			// pending.
			int pending_clarifications = MultiLevelApprovalUtil.getInstance().getPendingClarificationCount(module, moduleId, approvalLevelId, approvalId,apiRequest);
			if(pending_clarifications == 0)
			{
				ApprovalClarificationUtil.getInstance().changeApprovalStatusToPending(module, moduleId, approvalLevelId, approvalId, clarificationId, apiRequest);
			}
			// This check is separate from the one above. The level itself returns to pending only
			// when none of its approvals still await clarification.
			int clarificationApprovals = MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module, moduleId, approvalLevelId,apiRequest);
			if(clarificationApprovals == 0)
			{
				ApprovalClarificationUtil.getInstance().changeApprovalLevelStatus(module, moduleId, approvalLevelId, MultiLevelApprovalUtil.pending,apiRequest);
			}
		}
		MLAModuleListener mlaModuleListener = (MLAModuleListener)MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		mlaModuleListener.afterDBEvent(entityEvent);	
	}
	
}
