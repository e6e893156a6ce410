/*
 * Moves the statuses of a module's approval and approval level records as clarifications are asked
 * and answered, and mails a clarification or its reply. Entity names are built from the module
 * with "_approval" and "_approval_level" appended, and setStatus writes the STATUSID column of the
 * record found by its identifier column. notifyApprovalClarification gathers user ids by notify
 * type, turns them into mail addresses, names the record through the level entity's parent, and
 * sends one plain-text mail.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Approval clarifications: the approval and level statuses they move, and their mails.
 */
public class ApprovalClarificationUtil {

	private static final Logger LOGGER = Logger.getLogger(ApprovalClarificationUtil.class.getName());
	private static final ApprovalClarificationUtil INSTANCE = new ApprovalClarificationUtil();

	public static ApprovalClarificationUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Writes STATUSID of the row of the entity's table whose identifier column holds the id.
	 */
	private static void setStatus(String entityName, Long id, Long status) throws Exception {
		Entity entity = Entity.getByName(entityName);
		DataAccessUtil.getInstance().setColumn(entity.getTableName(), entity.getIdentifierField().getColumnName(), id, "STATUSID", status);
	}

	/** A clarification was asked: the approval and its level wait on it. */
	public void changeApprovalStatusToPendingClarification(String module, Long moduleId, Long levelId, Long approvalId, Long clarificationId,
			APIRequest apiRequest) throws Exception {
		// Both are marked: for module "request" the records of "request_approval" and
		// "request_approval_level".
		setStatus(module + "_approval", approvalId, MultiLevelApprovalUtil.pending_clarification);
		setStatus(module + "_approval_level", levelId, MultiLevelApprovalUtil.pending_clarification);
	}

	public void changeApprovalStatusToPending(String module, Long moduleId, Long levelId, Long approvalId, Long clarificationId, APIRequest apiRequest)
			throws Exception {
		// Only the approval goes back to pending; the level's status is set by
		// changeApprovalLevelStatus.
		setStatus(module + "_approval", approvalId, MultiLevelApprovalUtil.pending);
	}

	public void changeApprovalLevelStatus(String module, Long moduleId, Long levelId, Long status, APIRequest apiRequest) throws Exception {
		setStatus(module + "_approval_level", levelId, status);
	}

	/**
	 * Mails a clarification (notify-clarification-add: to the users asked), or a reply: the
	 * approver's to the users of the clarification, another's to the approver. A mail that can't go
	 * out is logged.
	 */
	public void notifyApprovalClarification(EntityBeanObject bean, String module, Long moduleId, String notifyType, JSONObject approvalJSON,
			JSONObject levelJSON) throws Exception {
		// The bean must be a CommentBean, or the cast throws.
		CommentBean comment = (CommentBean) bean;
		List<Object> users = new ArrayList<>();
		// A reply to the approver goes to the approver of the approval JSON alone.
		if ("notify-approver-on-clarification-reply".equals(notifyType)) {
			users.add(approvalJSON.getJSONObject("approver").getLong("id"));
		} else {
			// A new clarification goes to the users it names; any other reply goes to the users of
			// the clarification it answers, which is the comment's parent.
			JSONArray asked = "notify-clarification-add".equals(notifyType) ? comment.optJSONArray("users")
					: SDPAPIUtil.getEntityBeanObject("approval_clarification", comment.getParentID()).optJSONArray("users");
			for (int i = 0; asked != null && i < asked.length(); i++) {
				users.add(asked.getJSONObject(i).optLong("id"));
			}
		}
		List<String> mails = new ArrayList<>();
		for (Object user : users) {
			// A user with no mail address is left out, so the recipient list can end up empty.
			Object mail = ServiceDeskUtil.getInstance().getUserEmail(user);
			if (mail != null) {
				mails.add(mail.toString());
			}
		}
		// The record is the parent entity of the approval level entity, and its partial data gives
		// the name for the subject.
		Entity record = Entity.getByName(Entity.getByName(module + "_approval_level").getParentEntityName());
		String name = record.getHandler().getPartialData(moduleId).optString("name");
		try {
			// The subject says "Clarification" where the comment has no parent, and "Reply" where
			// it has one.
			NotificationFactory.getInstance().sendMailNotification(null, String.join(",", mails),
					(comment.getParentID() == null ? "Clarification" : "Reply") + " on the approval of " + record.getDisplayValue() + " " + name,
					ServiceDeskUtil.getInstance().getUserName(comment.getCommentOwner()) + ": " + comment.optString("content"), null, "text/plain", null, null,
					null, null, null, module, moduleId, false);
		} catch (Exception e) {
			// The failure is logged and not thrown again, so the statuses already written stay.
			LOGGER.log(Level.WARNING, "The clarification mail of {0} {1} did not go out: {2}", new Object[] { record.getName(), String.valueOf(moduleId), e });
		}
	}
}
