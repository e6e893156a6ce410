package com.calvodex.servicedesk.v3api.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;

/**
 * Entries of the admin audit history written by the program's own work.
 */
public class AdminAuditHistoryUtil {

	private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();

	public static AdminAuditHistoryUtil getInstance() {
		return INSTANCE;
	}

	/** The parameters of an entry: operation, module and record. */
	public static Map<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, Object unused1, Object unused2,
			Object unused3) {
		Map<String, Object> params = new HashMap<>();
		params.put("operation", operation);
		params.put("module", module);
		params.put("entityId", entityId);
		return params;
	}

	/** Writes an entry (of the current user and help desk) of the rows added: each column's value is a diff. */
	public void populateAdminAuditHistory(DataObject added, Object unused, Map<String, Object> params) throws Exception {
		List<FieldDiff> diffs = new java.util.ArrayList<>();
		for (Row row : added.getAllRows()) {
			for (String column : row.getColumns()) {
				if (row.get(column) != null) {
					diffs.add(new FieldDiff(row.getTableName() + "." + column, null, row.get(column)));
				}
			}
		}
		populateAdminAuditHistory(diffs, unused, params);
	}

	/** Writes an entry (of the current user and help desk) with the diffs. */
	public void populateAdminAuditHistory(List<FieldDiff> diffs, Object unused, Map<String, Object> params) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row history = new Row("AdminAuditHistory");
		history.set("MODULE", params.get("module"));
		history.set("ENTITYID", params.get("entityId"));
		history.set("OPERATION", params.get("operation"));
		history.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		history.set("HELPDESKID", MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId());
		dobj.addRow(history);
		for (FieldDiff diff : diffs) {
			Row row = new Row("AdminAuditHistoryDiff");
			row.set("HISTORYID", history.get("HISTORYID"));
			row.set("COLUMNNAME", diff.getFieldOrColName());
			row.set("PREV_VALUE", diff.getOldValue() == null ? null : String.valueOf(diff.getOldValue()));
			row.set("CURRENT_VALUE", diff.getNewValue() == null ? null : String.valueOf(diff.getNewValue()));
			dobj.addRow(row);
		}
		DataAccessUtil.getInstance().update(dobj);
	}
}
