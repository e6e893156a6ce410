/*
 * Adds approval operations on top of the default handling of records, for update requests that
 * name a record: send_for_approval on a level entity (name ending "_approval_level") and approve
 * or reject on an approval entity (name ending "_approval"). Sending mails each approver of the
 * level that is not deleted, sets the mailed approvals and the level pending and tells the
 * module's listener. Acting needs the approval and its level both pending, writes the approval's
 * status, works out whether the level is now approved under its rule, tells the listener, and on
 * approval sends the next waiting level by running send_for_approval again through the convenience
 * API.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The approval levels and approvals of a module's records ({module}_approval_level,
 * {module}_approval). A level is sent for approval (send_for_approval): its approvers are mailed.
 * An approver approves or rejects his approval (approve, reject; input comments): the level is
 * approved by one approval ("or" rule) or by all ("and"), and the next level is then sent. The
 * module's MLAModuleListener hears what follows each.
 */
public class ApprovalHandler extends DefaultEntityHandler {

	public ApprovalHandler(Entity entity) {
		super(entity);
	}

	private String module() {
		// The module is the text before the first "_approval", so "request_approval_level" and
		// "request_approval" both give "request".
		return entity.getName().substring(0, entity.getName().indexOf("_approval"));
	}

	private MLAModuleListener listener() {
		// The listener is looked up in MultiLevelApprovalUtil.allInstances, keyed by module name
		// and then by "approval_listener".
		return (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module()).get("approval_listener");
	}

	private static Long refId(EntityBeanObject bean, Entity parent, Entity child) {
		// The child bean holds its parent under the relationship field as a JSON object whose "id"
		// is the parent's id; getJSONObject throws where that field is absent.
		return bean.getJSONObject(EntityFields.getRelationshipField(parent, child).getName()).getLong("id");
	}

	/** A level or an approval reached by its own path stands under the records its parent fields name (its order, its level). */
	@Override
	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
		// Navigation given with the request is kept; otherwise it is rebuilt from the stored
		// record.
		return info != null ? info : navigation(entity, get(entityId));
	}

	private static NavigationInfo navigation(Entity child, EntityBeanObject record) throws Exception {
		// The recursion stops at an entity with no parent, so an approval gives approval, then
		// level, then the module record, then null.
		if (child.getParentEntityName() == null) {
			return null;
		}
		Entity parent = Entity.getByName(child.getParentEntityName());
		Long parentId = refId(record, parent, child);
		// Each step reads the parent record through its handler to find the grandparent, and names
		// the parent's collection field for the child as the reference field.
		return new NavigationInfo(parent, parentId, EntityFields.getCollectionField(parent, child), navigation(parent, parent.getHandler().get(parentId)));
	}

	/** An approver acts on his own approval. */
	@Override
	protected boolean isAuthorized(AuthInfo authInfo, JSONArray roles, EntityBeanObject bean, APIRequest request) throws Exception {
		String op = request.convenienceOperationName;
		// Only approve or reject on a bean whose approver id equals the requesting user skips the
		// role check; any other operation or user falls to the default check.
		if (bean != null && ("approve".equals(op) || "reject".equals(op)) && bean.getJSONObject("approver").getLong("id") == request.userId) {
			return true;
		}
		return super.isAuthorized(authInfo, roles, bean, request);
	}

	@Override
	public APIResult handleOperation(APIRequest request) throws Exception {
		String op = request.convenienceOperationName;
		// The entity name's suffix decides which operation applies, so send_for_approval sent to
		// an approval entity falls through to the default handling.
		if (request.operation == EntityOperation.UPDATE && request.entityId != null) {
			if ("send_for_approval".equals(op) && entity.getName().endsWith("_approval_level")) {
				return sendForApproval(request);
			}
			if (("approve".equals(op) || "reject".equals(op)) && entity.getName().endsWith("_approval")) {
				return act(request, "approve".equals(op) ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied);
			}
		}
		return super.handleOperation(request);
	}

	/**
	 * Mails each approver of the level (not deleted) and sets his approval, and the level where a
	 * mail went, pending; the result "approval" lists the approvers mailed, those the mail failed
	 * for and those with no mail address.
	 */
	private APIResult sendForApproval(APIRequest request) throws Exception {
		EntityBeanObject level = get(request.entityId);
		Entity parent = Entity.getByName(entity.getParentEntityName());
		Long moduleId = refId(level, parent, entity);
		String name = parent.getHandler().getPartialData(moduleId).optString("name");
		JSONArray success = new JSONArray(), failed = new JSONArray(), noMail = new JSONArray();
		List<Long> approvalIds = new ArrayList<>();
		// The module record's name is fetched only to appear in the mail subject and body.
		JSONArray approvals = level.optJSONArray("approvals", new JSONArray());
		for (int i = 0; i < approvals.length(); i++) {
			EntityBeanObject approval = (EntityBeanObject) approvals.get(i);
			// A deleted approval is neither mailed nor passed to the listener.
			if (approval.optBoolean("deleted")) {
				continue;
			}
			// Approvals with no address, or whose mail failed, are still in the ids passed to the
			// listener.
			approvalIds.add(approval.getId());
			JSONObject approver = approval.getJSONObject("approver");
			Object mail = ServiceDeskUtil.getInstance().getUserEmail(approver.getLong("id"));
			// An approver with no address is listed, but his approval is not set pending.
			if (mail == null) {
				noMail.put(approver.optString("name"));
				continue;
			}
			try {
				NotificationFactory.getInstance().sendMailNotification(mail.toString(), "Approval needed: " + parent.getDisplayValue() + " " + name,
						parent.getDisplayValue() + " " + name + " waits for your approval: PUT /api/v3/" + parent.getPath() + "/" + moduleId + "/"
								+ entity.getPath() + "/" + request.entityId + "/approvals/" + approval.getId() + "/approve (or /reject)",
						null, "text/plain");
				success.put(approver.optString("name"));
				// An approval is set pending, with sent_on as now, only after its mail went out.
				SDPAPIUtil.invokeUpdateAPI(module() + "_approval", approval.getId(), null, new JSONObject().put("status", new JSONObject().put("id",
						MultiLevelApprovalUtil.pending)).put("sent_on", System.currentTimeMillis()), request.userId, true, true, false, false, null, false, false);
			} catch (jakarta.mail.MessagingException e) {
				failed.put(approver.optString("name"));
			}
		}
		// The level goes pending only where at least one mail went; with three approvers and no
		// addresses its status stays as it was.
		if (!success.isEmpty()) {
			SDPAPIUtil.invokeUpdateAPI(entity.getName(), request.entityId, null, new JSONObject().put("status", new JSONObject().put("id",
					MultiLevelApprovalUtil.pending)), request.userId, true, true, false, false, null, false, false);
		}
		request.er = new EntityOrRelationshipResponse("approval");
		request.er.setData(new JSONObject().put("mail_sent_success_approvals", success).put("mail_sent_failed_approvals", failed)
				.put("empty_email_approvals", noMail));
		listener().postDB(request, approvalIds, request.entityId, moduleId, request.userId, module(), request.convenienceOperationName, new HashMap<>());
		return new APIResult(request.er);
	}

	/** Approves or denies the approval, pending in a pending level as it must be; an approved level sends the next one. */
	private APIResult act(APIRequest request, Long statusId) throws Exception {
		// The approval is the stored record read for the authorization check.
		EntityBeanObject approval = request.authInfo.oldBean;
		Entity levelEntity = Entity.getByName(entity.getParentEntityName());
		Long levelId = refId(approval, levelEntity, entity);
		// Both the approval and its level must be pending, else 4001 on "status".
		if (!MultiLevelApprovalUtil.pending.equals(approval.getJSONObject("status").getLong("id"))
				|| !MultiLevelApprovalUtil.pending.equals(levelEntity.getHandler().get(levelId).getJSONObject("status").getLong("id"))) {
			throw new SDPAPIException("sdp.approval.not.pending", 4001, "status");
		}
		String comments = request.inputData.getInputJSON().optString("comments");
		long now = System.currentTimeMillis();
		// The approval is written before the level is read again, so the check below sees this
		// approval's new status.
		SDPAPIUtil.invokeUpdateAPI(entity.getName(), request.entityId, null, new JSONObject().put("status", new JSONObject().put("id", statusId))
				.put("action_taken_on", now).put("comments", comments), request.userId, true, true, false, false, null, false, false);
		EntityBeanObject level = levelEntity.getHandler().get(levelId);
		boolean levelApproved = false;
		if (MultiLevelApprovalUtil.approved.equals(statusId)) {
			levelApproved = true;
			JSONArray approvals = level.getJSONArray("approvals");
			// The loop runs only under the "and" rule; under any other rule one approval approves
			// the level. Under "and", statuses approved, approved and deleted give true, while
			// approved and pending give false.
			for (int i = 0; i < approvals.length() && "and".equalsIgnoreCase(level.getJSONObject("rule").optString("value")); i++) {
				JSONObject other = approvals.getJSONObject(i);
				levelApproved &= other.optBoolean("deleted") || MultiLevelApprovalUtil.approved.equals(other.getJSONObject("status").getLong("id"));
			}
			// A rejection never sets the level's status here; only the approval changes.
			if (levelApproved) {
				SDPAPIUtil.invokeUpdateAPI(levelEntity.getName(), levelId, null, new JSONObject().put("status", new JSONObject().put("id", statusId))
						.put("action_taken_by", new JSONObject().put("id", request.userId)).put("action_taken_on", now), request.userId, true, true, false,
						false, null, false, false);
				// The level is read again so the listener gets its new status.
				level = levelEntity.getHandler().get(levelId);
			}
		}
		Entity parent = Entity.getByName(levelEntity.getParentEntityName());
		Long moduleId = refId(level, parent, levelEntity);
		listener().postApprovalAction(request, comments, request.entityId, moduleId, request.userId, module(), level, statusId);
		if (levelApproved) {
			// The next level is picked from the module record's approval_levels, after this
			// level's number.
			Long next = nextLevel(parent.getHandler().get(moduleId), level.getLong("level"));
			if (next != null) {
				// Sending goes through the convenience API, which comes back to sendForApproval of
				// this handler.
				SDPAPIUtil.invokeConvenienceOperation(levelEntity.getName(), next, null, EntityOperation.UPDATE, new JSONObject(), request.userId,
						"send_for_approval", null, false, false, false, false, null, false);
			}
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		EntityMessages em = new EntityMessages();
		em.addLocalizedSuccessMessage(MultiLevelApprovalUtil.approved.equals(statusId) ? "sdp.approval.approved" : "sdp.approval.denied");
		er.addMessages(em);
		return new APIResult(er);
	}

	/** The id of the record's first level after the one given that is yet to send; null where none is. */
	private static Long nextLevel(EntityBeanObject record, long after) {
		// Keeps the smallest level number above the given one among levels still yet to send;
		// after 1, with level 2 pending and levels 3 and 4 yet to send, level 3's id is returned.
		// Strict comparison keeps the first of equal numbers.
		Long next = null;
		long nextNo = Long.MAX_VALUE;
		JSONArray levels = record.optJSONArray("approval_levels", new JSONArray());
		for (int i = 0; i < levels.length(); i++) {
			EntityBeanObject level = (EntityBeanObject) levels.get(i);
			long no = level.getLong("level");
			if (no > after && no < nextNo && MultiLevelApprovalUtil.yet_to_send.equals(level.getJSONObject("status").getLong("id"))) {
				next = level.getId();
				nextNo = no;
			}
		}
		return next;
	}
}
