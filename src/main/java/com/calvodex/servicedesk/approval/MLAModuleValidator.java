/*
 * Enforces the clarification rules of multi-level approval: fixed limits, a check that listed user
 * ids exist, and who may add a clarification or act on one. Both validate methods find the
 * approver through approver(), which reads the request's transient "approval_id" and loads that
 * approval through MultiLevelApprovalUtil, so the request must already carry "approval_module" and
 * "approval_id". One shared instance holds no state.
 */
package com.calvodex.servicedesk.approval;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * A module's rules of approval clarifications: the limits; only the approver asks a clarification
 * and resolves it; a reply comes from the approver or from one of the users asked.
 */
public class MLAModuleValidator {

	private static final MLAModuleValidator INSTANCE = new MLAModuleValidator();

	public static MLAModuleValidator getInstance() {
		return INSTANCE;
	}

	/** Clarifications and replies of one level, together. */
	public int getMaxAllowedApprovalClarification() {
		return 10;
	}

	public int getMaxAllowedClarificationReplies() {
		return 5;
	}

	public int getMaxAllowedUsersForClarification() {
		return 5;
	}

	/** The users ({id}) that are no users here; null where all are. */
	public ArrayList<Long> getNotAllowedUsers(JSONArray users, APIRequest apiRequest) throws Exception {
		ArrayList<Long> notAllowed = new ArrayList<>();
		for (int i = 0; i < users.length(); i++) {
			// An entry without "id" is read as 0 and looked up as such.
			Long id = users.getJSONObject(i).optLong("id");
			if (ServiceDeskUtil.getInstance().getUserName(id) == null) {
				notAllowed.add(id);
			}
		}
		// An empty result becomes null, so callers test for null rather than for an empty list.
		return notAllowed.isEmpty() ? null : notAllowed;
	}

	public void validateApprovalClarification(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// Only additions are checked; updates and deletes pass unchecked.
		if (apiRequest.operation != EntityOperation.ADD) {
			return;
		}
		Long approver = approver(apiRequest);
		// An addition that is not a reply is a new clarification, which only the approver may ask:
		// with approver 7 and user 9, it fails with 4301.
		if (!"reply".equals(apiRequest.convenienceOperationName)) {
			if (!approver.equals(apiRequest.userId)) {
				throw new SDPAPIException("api.approval.clarification.approver.only", 4301);
			}
			return;
		}
		// Here entityId is the clarification being replied to; where it lists no users, only the
		// approver may reply.
		JSONArray users = SDPAPIUtil.getEntityBeanObject("approval_clarification", apiRequest.entityId).optJSONArray("users", new JSONArray());
		boolean asked = false;
		for (int i = 0; i < users.length(); i++) {
			asked |= users.getJSONObject(i).optLong("id") == apiRequest.userId;
		}
		if (!asked && !approver.equals(apiRequest.userId)) {
			throw new SDPAPIException("api.approval.clarification.reply.user.error", 4301);
		}
	}

	/** mark_as_resolved and mark_as_pending: the approver's alone. */
	public void validateApprovalClarificationActions(Long entityId, APIRequest apiRequest, String convenienceOperation) throws Exception {
		// Listing the approvers with clarifications is open to any user; every other action is the
		// approver's alone.
		if (!"get_approvers_having_clarifications".equals(convenienceOperation) && !approver(apiRequest).equals(apiRequest.userId)) {
			throw new SDPAPIException("api.approval.clarification.approver.only", 4301);
		}
	}

	private static Long approver(APIRequest apiRequest) throws Exception {
		return MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest, (Long) apiRequest.getTransientValue("approval_id"))
				.getJSONObject("approver").getLong("id");
	}
}
