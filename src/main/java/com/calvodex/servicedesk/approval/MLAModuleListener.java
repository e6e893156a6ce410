package com.calvodex.servicedesk.approval;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityListener;

/**
 * A module's hooks of multi-level approval: it hears the events of its approval levels and
 * approvals, and what follows their sending (postDB) and an approve or deny (postApprovalAction).
 */
public class MLAModuleListener implements EntityListener {

	/** How a reply to an approval mail is taken; null where the module has no setting. */
	public String getApprovalReplyInfo() throws Exception {
		return null;
	}

	/** After the approvals of a level were sent: the request's result "approval" lists who got the mail. */
	public void postDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation,
			Map<String, List<String>> unresolvedRoles) {
	}

	/** After an approval was approved or denied (statusId), with its level as it now is. */
	public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module,
			JSONObject approvalLevel, Long statusId) {
	}
}
