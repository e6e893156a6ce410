package com.calvodex.servicedesk.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;

/**
 * Custom modules (EntityDefinition rows): their names, ids, kinds and statuses, and each module as
 * an entity of the v3 API, whose records are CustomModuleInstance rows with the values of its
 * fields (UDFField rows) in the UDF columns of CustomModuleFields.
 */
public class CustomModuleUtil {

	private static Row module(String column, Object value) {
		try {
			return DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", column), value, QueryConstants.EQUAL))
					.getFirstRow("EntityDefinition");
		} catch (DataAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getEntityName(long moduleId) {
		Row row = module("ENTITY_ID", moduleId);
		return row == null ? null : row.getString("NAME");
	}

	public static Long getEntityID(String name) {
		Row row = module("NAME", name);
		return row == null ? null : row.getLong("ENTITY_ID");
	}

	public static SDModuleDetail getModuleDetails(Long moduleId) {
		return detail(module("ENTITY_ID", moduleId));
	}

	public static SDModuleDetail getModuleDetails(String name) {
		return detail(module("NAME", name));
	}

	private static SDModuleDetail detail(Row row) {
		return row == null ? null : new SDModuleDetail(row.getLong("ENTITY_ID"), row.getString("NAME"),
				CustomModuleConstants.CustomEntityType.valueOf(row.getString("ENTITY_TYPE").toUpperCase()));
	}

	/** The internal name of the status (draft, published, suspended); null for an unknown one. */
	public static String getStatusName(Long statusId) throws DataAccessException {
		return (String) DataAccessUtil.getInstance().get("EntityStatus", new Criteria(Column.getColumn("EntityStatus", "STATUSID"), statusId, QueryConstants.EQUAL))
				.getFirstValue("EntityStatus", "INTERNAL_NAME");
	}

	/** The name of the module whose API plural is given; null where none is. */
	public static String getEntityNameByPlural(String plural) {
		Row row = module("API_PLURAL_NAME", plural);
		return row == null ? null : row.getString("NAME");
	}

	/**
	 * The module as an entity definition (as in entities.json): its records, their created and
	 * deleted (trashed) times, and a field of each of its fields; null where there is no such module.
	 */
	public static JSONObject getEntityDefinition(String name) {
		Row row = module("NAME", name);
		if (row == null) {
			return null;
		}
		Long moduleId = row.getLong("ENTITY_ID");
		JSONObject fields = new JSONObject()
				.put("created_time", new JSONObject().put("column", "CREATED_TIME").put("type", "datetime").put("default", "$now"))
				.put("deleted_time", new JSONObject().put("column", "DELETED_TIME").put("type", "datetime"));
		try {
			for (Iterator<Row> it = DataAccessUtil.getInstance().get("UDFField", new Criteria(Column.getColumn("UDFField", "ENTITY_ID"), moduleId, QueryConstants.EQUAL))
					.getRows("UDFField"); it.hasNext();) {
				Row udf = it.next();
				fields.put(udf.getString("NAME"), new JSONObject().put("column", udf.getString("COLUMN_NAME")).put("table", "CustomModuleFields")
						.put("type", CustomModuleConstants.CustomFieldType.getFieldType(udf.getString("FIELD_TYPE")).getType().name().toLowerCase())
						.put("field_id", udf.getLong("FIELDID")).put("display_name", udf.getString("DISPLAY_NAME")));
			}
		} catch (DataAccessException e) {
			throw new IllegalStateException(e);
		}
		String primary = row.getString("PRIMARY_FIELD");
		return new JSONObject().put("plural", row.getString("API_PLURAL_NAME")).put("table", "CustomModuleInstance").put("id_column", "INSTANCE_ID")
				.put("joins", new JSONObject().put("CustomModuleFields", new JSONArray().put("CustomModuleInstance").put("INSTANCE_ID").put("INSTANCE_ID")))
				.put("fixed", new JSONObject().put("CustomModuleInstance.ENTITY_ID", moduleId))
				.put("handler", "com.calvodex.sdpod.v3api.handlerimpl.AdminEntityHandler").put("history_table", "AdminAuditHistory")
				.put("history_diff_table", "AdminAuditHistoryDiff")
				.put("transformer", "com.calvodex.sdpod.v3api.transformer.InstanceTransformer")
				.put("display_name", row.get("DISPLAY_NAME") == null ? name : row.getString("DISPLAY_NAME"))
				.put("partial", primary == null ? new JSONArray() : new JSONArray().put(primary)).put("fields", fields);
	}
}
