package com.calvodex.servicedesk.approval.util;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.purchase.listener.PurchaseApprovalListener;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Multi-level approval: the statuses (ApprovalStatus ids), the modules that use it with their
 * listener and validator, the state of a record's levels, and the clarifications on its approvals.
 * A module's entities are {module}_approval_level and {module}_approval, under the record's entity;
 * a request on a clarification holds the module, record, level and approval as transient values.
 */
public class MultiLevelApprovalUtil {

	public static final Long yet_to_send = 1L;
	public static final Long pending = 2L;
	public static final Long approved = 3L;
	public static final Long denied = 4L;
	public static final Long pending_clarification = 5L;

	/** By module: its "approval_listener" and "approval_validator". */
	public static final Map<String, Map<String, Object>> allInstances = Map.of("purchase",
			Map.of("approval_listener", PurchaseApprovalListener.getInstance(), "approval_validator", MLAModuleValidator.getInstance()));

	private static final MultiLevelApprovalUtil INSTANCE = new MultiLevelApprovalUtil();

	public static MultiLevelApprovalUtil getInstance() {
		return INSTANCE;
	}

	/** Whether every level of the record is approved. */
	public boolean isAllApprovalLevelApproved(String module, Long moduleId, Object unused, APIRequest request) throws Exception {
		for (Iterator<Row> it = levels(module, moduleId); it.hasNext();) {
			if (!approved.equals(it.next().get("STATUSID"))) {
				return false;
			}
		}
		return true;
	}

	/** The approval levels of the module's record, as rows. */
	private static Iterator<Row> levels(String module, Long moduleId) throws Exception {
		Entity level = Entity.getByName(module + "_approval_level");
		Column parent = Column.getColumn(level.getTableName(), com.calvodex.sdpod.v3api.entity.EntityFields
				.getRelationshipField(Entity.getByName(level.getParentEntityName()), level).getColumnName());
		return DataAccessUtil.getInstance().get(level.getTableName(), new Criteria(parent, moduleId, QueryConstants.EQUAL)).getRows(level.getTableName());
	}

	/** The module of the request's approval (its transient approval_module). */
	public String getModule() {
		return (String) APIContext.getAPIRequest().getTransientValue("approval_module");
	}

	/** The approval, with its level whole (status, level, approvals). */
	public JSONObject getApprovalJSONFromAPIRequest(APIRequest apiRequest, Long approvalId) throws Exception {
		String module = (String) apiRequest.getTransientValue("approval_module");
		EntityBeanObject approval = SDPAPIUtil.getEntityBeanObject(module + "_approval", approvalId);
		approval.put("approval_level", SDPAPIUtil.getEntityBeanObject(module + "_approval_level", approval.getJSONObject("approval_level").getLong("id")));
		return approval;
	}

	/** Whether the level is the record's current one: the first, by number, that is not approved. */
	public boolean isCurrentLevel(APIRequest apiRequest, Long moduleId, Long levelId, String module, boolean b) throws Exception {
		Row current = null;
		for (Iterator<Row> it = levels(module, moduleId); it.hasNext();) {
			Row row = it.next();
			if (!approved.equals(row.get("STATUSID")) && (current == null || row.getLong("LEVELNO") < current.getLong("LEVELNO"))) {
				current = row;
			}
		}
		return current != null && levelId.equals(current.get("LEVELID"));
	}

	private static int count(Criteria criteria) throws Exception {
		return Math.max(0, DataAccessUtil.getInstance().get("ApprovalClarification", criteria).size("ApprovalClarification"));
	}

	private static Criteria clarifications(String column, Object value) {
		return new Criteria(Column.getColumn("ApprovalClarification", column), value, value instanceof java.util.List ? QueryConstants.IN : QueryConstants.EQUAL);
	}

	/** The clarifications and replies on the approvals of the level. */
	public int getClarificationsAndRepliesCountForLevel(String module, Long moduleId, Long levelId, APIRequest apiRequest) throws Exception {
		java.util.List<Object> approvals = new java.util.ArrayList<>(java.util.List.of(-1L));
		Entity approval = Entity.getByName(module + "_approval");
		DataAccessUtil.getInstance().get(approval.getTableName(), new Criteria(Column.getColumn(approval.getTableName(), "LEVELID"), levelId, QueryConstants.EQUAL))
				.getRows(approval.getTableName()).forEachRemaining(row -> approvals.add(row.get("APPROVALID")));
		return count(clarifications("APPROVALID", approvals));
	}

	public int getReplyCount(Long clarificationId, APIRequest apiRequest) throws Exception {
		return count(clarifications("PARENTID", clarificationId));
	}

	/** The latest reply to the clarification; null where it has none. */
	public Long getCurrentReply(Long clarificationId, APIRequest apiRequest) throws Exception {
		Long current = null;
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("ApprovalClarification", clarifications("PARENTID", clarificationId))
				.getRows("ApprovalClarification"); it.hasNext();) {
			Long id = it.next().getLong("COMMENTID");
			current = current == null || id > current ? id : current;
		}
		return current;
	}

	/** The clarifications on the approval that are not resolved. */
	public int getPendingClarificationCount(String module, Long moduleId, Long levelId, Long approvalId, APIRequest apiRequest) throws Exception {
		return count(clarifications("APPROVALID", approvalId).and(clarifications("PARENTID", null)).and(clarifications("ISRESOLVED", false)));
	}

	/** The approvals of the level that wait on a clarification. */
	public int getPendingClarificationApprovalCount(String module, Long moduleId, Long levelId, APIRequest apiRequest) throws Exception {
		Entity approval = Entity.getByName(module + "_approval");
		return Math.max(0, DataAccessUtil.getInstance().get(approval.getTableName(), new Criteria(Column.getColumn(approval.getTableName(), "LEVELID"), levelId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(approval.getTableName(), "STATUSID"), pending_clarification, QueryConstants.EQUAL))).size(approval.getTableName()));
	}
}
