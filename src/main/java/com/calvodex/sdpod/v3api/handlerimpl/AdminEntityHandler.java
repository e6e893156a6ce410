package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * The handler of an administration entity: its history is the admin audit history
 * (AdminAuditHistory and its diffs), by module (the entity) and record, with the help desk it was
 * made in; deletes are recorded too.
 */
public class AdminEntityHandler extends DefaultEntityHandler {

	public AdminEntityHandler(Entity entity) {
		super(entity);
	}

	/** An add is recorded with the values it gave, the name first. */
	@Override
	protected List<FieldDiff> getDiff(DataObject oldDO, DataObject newDO) throws Exception {
		if (oldDO != null || newDO == null) {
			return super.getDiff(oldDO, newDO);
		}
		List<FieldDiff> diffs = new ArrayList<>();
		Row row = newDO.getFirstRow(entity.getTableName());
		for (Field field : entity.getFields()) {
			Object value = field.getColumnName() == null || field.isIdentifier() || !entity.getTableName().equals(field.getTableName()) ? null
					: row.get(field.getColumnName());
			if (value != null) {
				diffs.add("name".equals(field.getName()) ? 0 : diffs.size(), new FieldDiff(field.getColumnName(), null, value));
			}
		}
		return diffs;
	}

	@Override
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject dob, EntityBeanObject partialChildObj,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		r.set("MODULE", entity.getName());
		r.set("ENTITYID", entityIDMap.get(entity.getName()));
		r.set("OPERATION", operation);
		r.set("OPERATIONOWNERID", userId);
		r.set("OPERATIONTIME", getOperTimeForHistory());
		r.set("HELPDESKID", MDHThreadLocal.isESMDirectory() ? null
				: MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId());
	}

	@Override
	protected Criteria getHistoryCriteria(Long id) throws Exception {
		Criteria criteria = super.getHistoryCriteria(id);
		Criteria scope = getHistoryScopeCriteria(null);
		return scope == null ? criteria : criteria.and(scope);
	}

	/** Which help desk's history is shown; here every one. */
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		return null;
	}

	/** Administration writes are logged: the module, the operation and who made it. */
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		HashMap<String, String> info = new HashMap<>();
		info.put("module", entity.getName());
		info.put("operation", operation.name());
		info.put("user", String.valueOf(ServiceDeskUtil.getInstance().getUserId()));
		return info;
	}

	@Override
	protected boolean isHistoryToBeCapturedForDelete() {
		return true;
	}

	/** The entry with the entity it is of (name and display name), and the record as it is now where it still is. */
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		Object id = historyRowData.get("ENTITYID");
		JSONObject record = id == null ? null : getPartialData((Long) id);
		if (record != null) {
			historyJson.put(entity.getName(), record);
		}
		return historyJson.put("entity", new JSONObject().put("name", entity.getName()).put("display_name", entity.getDisplayValue()));
	}
}
