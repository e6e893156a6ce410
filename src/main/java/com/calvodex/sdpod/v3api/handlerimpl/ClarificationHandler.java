/*
 * Handles clarifications under an approval. process first finds the approval, its level, the
 * module name and the module record's id, and stores them on the request as transient values; the
 * operations in handleOperation read those values, so they depend on process having run. reply
 * adds an answer to a top-level clarification and refreshes its reply count. mark_as_resolved and
 * mark_as_pending set the resolved flag and move the approval's and level's statuses through
 * ApprovalClarificationUtil. get_approvers_having_clarifications lists the approvers of the level
 * whose approvals wait on a clarification.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.ApprovalClarificationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Clarifications on an approval (/…/approvals/{id}/clarifications). Each request holds its module,
 * record, level and approval as transient values. Operations: reply (POST on a clarification),
 * mark_as_resolved and mark_as_pending (PUT; a resolved one lets the approval and its level go
 * back to pending), get_approvers_having_clarifications (GET: the approvers of the level whose
 * approval waits on one).
 */
public class ClarificationHandler extends DefaultEntityHandler {

	public ClarificationHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult process(APIRequest request) {
		try {
			Entity approvalEntity = Entity.getByName(entity.getParentEntityName());
			// The approval comes from the navigation where the parent is the approval entity, else
			// from the stored clarification's "approval" field; with neither, no transient values
			// are set.
			Long approvalId = request.navigationInfo != null && request.navigationInfo.getParentEntity() == approvalEntity ? request.navigationInfo.getParentId()
					: request.entityId != null ? get(request.entityId).getJSONObject("approval").getLong("id") : null;
			if (approvalId != null) {
				EntityBeanObject approval = approvalEntity.getHandler().get(approvalId);
				Long levelId = approval.getJSONObject("approval_level").getLong("id");
				EntityBeanObject level = Entity.getByName(approvalEntity.getParentEntityName()).getHandler().get(levelId);
				// lastIndexOf takes the text before the last "_approval", so "request_approval"
				// gives "request".
				String module = approvalEntity.getName().substring(0, approvalEntity.getName().lastIndexOf("_approval"));
				request.setTransientValue("approval_module", module);
				request.setTransientValue("approval_id", approvalId);
				request.setTransientValue("level_id", levelId);
				// The level holds the module record under a field named after the level entity's
				// parent entity, and that record's id is kept as approval_module_id.
				request.setTransientValue("approval_module_id", level.getJSONObject(Entity.getByName(module + "_approval_level").getParentEntityName()).getLong("id"));
			}
		} catch (Exception e) {
			// Any failure is only logged and the request goes on without transient values, so the
			// custom operations then read nulls.
			LOGGER.log(java.util.logging.Level.FINE, "No approval for the clarification", e);
		}
		return super.process(request);
	}

	@Override
	public APIResult handleOperation(APIRequest request) throws Exception {
		String op = request.convenienceOperationName;
		if ("reply".equals(op) && request.operation == EntityOperation.ADD && request.entityId != null) {
			// Only a top-level clarification takes a reply; replying to a reply, which has a
			// parent id, gives 4001 on "id".
			CommentBean parent = (CommentBean) get(request.entityId);
			if (parent.getParentID() != null) {
				throw new SDPAPIException(4001, "id");
			}
			request.setTransientValue("parentCommentBean", parent);
			JSONObject input = request.inputData.getInputJSON().optJSONObject(entity.getName());
			// Input without an object under the entity name is added without the parent link.
			if (input != null) {
				input.put("parent", new JSONObject().put("id", request.entityId));
			}
			APIResult result = add(request);
			// The reply count is recomputed after the add, so it includes the new reply.
			DataAccessUtil.getInstance().setColumn(entity.getTableName(), "COMMENTID", request.entityId, "REPLYCOUNT", MultiLevelApprovalUtil.getInstance().getReplyCount(request.entityId, request));
			return result;
		}
		boolean resolve = "mark_as_resolved".equals(op);
		if ((resolve || "mark_as_pending".equals(op)) && request.operation == EntityOperation.UPDATE && request.entityId != null) {
			entity.getValidator().validateAndPreProcess(request.authInfo.oldBean, request.authInfo.oldBean);
			// The flag is written before the counts below, so they see this clarification's new
			// state.
			DataAccessUtil.getInstance().setColumn(entity.getTableName(), "COMMENTID", request.entityId, "ISRESOLVED", resolve);
			String module = (String) request.getTransientValue("approval_module");
			Long moduleId = (Long) request.getTransientValue("approval_module_id");
			Long levelId = (Long) request.getTransientValue("level_id");
			Long approvalId = (Long) request.getTransientValue("approval_id");
			MultiLevelApprovalUtil mla = MultiLevelApprovalUtil.getInstance();
			ApprovalClarificationUtil util = ApprovalClarificationUtil.getInstance();
			// Marking pending always sends the approval to pending clarification. Resolving moves
			// it back to pending only when it has no open clarifications left, so resolving one of
			// two leaves it waiting; the level goes pending only when none of its approvals waits
			// on a clarification.
			if (!resolve) {
				util.changeApprovalStatusToPendingClarification(module, moduleId, levelId, approvalId, request.entityId, request);
			} else if (mla.getPendingClarificationCount(module, moduleId, levelId, approvalId, request) == 0) {
				util.changeApprovalStatusToPending(module, moduleId, levelId, approvalId, request.entityId, request);
				if (mla.getPendingClarificationApprovalCount(module, moduleId, levelId, request) == 0) {
					util.changeApprovalLevelStatus(module, moduleId, levelId, MultiLevelApprovalUtil.pending, request);
				}
			}
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			EntityMessages em = new EntityMessages();
			em.addLocalizedSuccessMessage(resolve ? "api.approval.clarification.marked.resolved" : "api.approval.clarification.marked.pending");
			er.addMessages(em);
			return new APIResult(er);
		}
		if ("get_approvers_having_clarifications".equals(op) && request.operation == EntityOperation.GET && request.entityId == null) {
			entity.getValidator().validateAndPreProcess(null, entity.getNewBeanObject());
			String module = (String) request.getTransientValue("approval_module");
			Entity approvalEntity = Entity.getByName(module + "_approval");
			JSONArray approvers = new JSONArray();
			// Reads the approval rows of the stored level whose status is pending clarification,
			// and takes each one's approver from the full approval record.
			for (Iterator<Row> it = DataAccessUtil.getInstance().get(approvalEntity.getTableName(), QueryUtil.getCriteria(approvalEntity.getTableName(),
					"LEVELID", request.getTransientValue("level_id"), 0).and(QueryUtil.getCriteria(approvalEntity.getTableName(), "STATUSID",
							MultiLevelApprovalUtil.pending_clarification, 0))).getRows(approvalEntity.getTableName()); it.hasNext();) {
				approvers.put(SDPAPIUtil.getEntityBeanObject(module + "_approval", it.next().getLong("APPROVALID")).getJSONObject("approver"));
			}
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("approvers");
			er.setData(approvers);
			return new APIResult(er);
		}
		return super.handleOperation(request);
	}
}
