package com.calvodex.servicedesk.approval.util;

import java.util.Iterator;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.purchase.listener.PurchaseApprovalListener;

/**
 * Multi-level approval: the statuses (ApprovalStatus ids), the modules that use it with their
 * listener, and the state of a record's levels. A module's entities are {module}_approval_level
 * and {module}_approval, under the record's entity.
 */
public class MultiLevelApprovalUtil {

	public static final Long yet_to_send = 1L;
	public static final Long pending = 2L;
	public static final Long approved = 3L;
	public static final Long denied = 4L;
	public static final Long pending_clarification = 5L;

	/** By module: its "approval_listener". */
	public static final Map<String, Map<String, Object>> allInstances = Map.of("purchase",
			Map.of("approval_listener", PurchaseApprovalListener.getInstance()));

	private static final MultiLevelApprovalUtil INSTANCE = new MultiLevelApprovalUtil();

	public static MultiLevelApprovalUtil getInstance() {
		return INSTANCE;
	}

	/** Whether every level of the record is approved. */
	public boolean isAllApprovalLevelApproved(String module, Long moduleId, Object unused, APIRequest request) throws Exception {
		Entity level = Entity.getByName(module + "_approval_level");
		Column parent = Column.getColumn(level.getTableName(), com.calvodex.sdpod.v3api.entity.EntityFields
				.getRelationshipField(Entity.getByName(level.getParentEntityName()), level).getColumnName());
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(level.getTableName(), new Criteria(parent, moduleId, 0)).getRows(level.getTableName()); it
				.hasNext();) {
			if (!approved.equals(it.next().get("STATUSID"))) {
				return false;
			}
		}
		return true;
	}
}
