package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Configuration items and their types.
 */
public class CMDBUtil {

	private static final CMDBUtil INSTANCE = new CMDBUtil();

	public static CMDBUtil getInstance() {
		return INSTANCE;
	}

	/** Deletes the CIs and the assets they stand for, with what the database keeps of those assets. */
	public void deleteCI(Long[] ciIds) throws DataAccessException {
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Resources", "CIID"), ciIds, QueryConstants.IN));
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"), ciIds, QueryConstants.IN));
	}

	private static Object ciType(String column, Object value, String wanted) throws DataAccessException {
		return DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", column), value, QueryConstants.EQUAL)).getFirstValue("CIType", wanted);
	}

	/** The CI type of the resource's CI; null where it has none. */
	public Long getCITypeIdForResource(Long resourceId) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL))
				.getFirstValue("CI", "CITYPEID");
	}

	public Long getCIIDForResourceId(Long resourceId) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL))
				.getFirstValue("Resources", "CIID");
	}

	public Long getCITypeId(String name) throws DataAccessException {
		return (Long) ciType("CITYPENAME", name, "CITYPEID");
	}

	/** The name that the built-in CI type of the internal name has now. */
	public String getEditedCIType(String internalName) throws DataAccessException {
		return (String) ciType("INTERNALNAME", internalName, "CITYPENAME");
	}

	/** Whether the CI type is built in (it keeps an internal name). */
	public boolean isDefaultCIType(Long ciTypeId) throws DataAccessException {
		return ciTypeId != null && ciType("CITYPEID", ciTypeId, "INTERNALNAME") != null;
	}

	/** The CI type of the CI; null where there is no such CI. */
	public Long getCITypeId(Long ciId) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL)).getFirstValue("CI", "CITYPEID");
	}

	public static String getCITypeName(Long ciTypeId) throws DataAccessException {
		return (String) ciType("CITYPEID", ciTypeId, "CITYPENAME");
	}

	/** Whether CIs of the type are assets or components: the type is Asset or Component, or is under one of them. */
	public Boolean isAssetOrComponent(Long ciTypeId) throws DataAccessException {
		for (Long type = ciTypeId; type != null; type = (Long) ciType("CITYPEID", type, "PARENTCITYPEID")) {
			Object internal = ciType("CITYPEID", type, "INTERNALNAME");
			if ("Asset".equals(internal) || "Component".equals(internal)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the user may see the CI: one that stands for an asset only where the asset is in a site of the user's. */
	public boolean isUserAllowedForCI(Long userId, Long ciId) throws DataAccessException {
		com.adventnet.persistence.DataObject resources = DataAccessUtil.getInstance().get("ResourceLocation",
				new Criteria(Column.getColumn("Resources", "CIID"), ciId, QueryConstants.EQUAL));
		if (!resources.containsTable("ResourceLocation")) {
			return DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "CIID"), ciId, QueryConstants.EQUAL)).isEmpty();
		}
		Object site = resources.getFirstValue("ResourceLocation", "SITEID");
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserSites(userId).containsKey((Long) site);
	}

	/** The CI's history recorded after the time given: {history: [{operation, description, time, by}], last_operation_time}. */
	public org.json.JSONObject getCompletedCIHistory(Long since, Long ciId) throws DataAccessException {
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("CIHistory"));
		query.addSelectColumn(Column.getColumn("CIHistory", "*"));
		query.setCriteria(new Criteria(Column.getColumn("CIHistory", "CIID"), ciId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CIHistory", "OPERATIONTIME"), since, QueryConstants.GREATER_THAN)));
		query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("CIHistory", "OPERATIONTIME"), true));
		org.json.JSONArray history = new org.json.JSONArray();
		long last = since;
		for (java.util.Iterator<com.adventnet.persistence.Row> it = DataAccessUtil.getInstance().get(query).getRows("CIHistory"); it.hasNext();) {
			com.adventnet.persistence.Row row = it.next();
			last = Math.max(last, row.getLong("OPERATIONTIME"));
			history.put(new org.json.JSONObject().put("operation", row.get("OPERATION")).put("description", row.get("DESCRIPTION"))
					.put("time", row.get("OPERATIONTIME")).put("by", row.get("OPERATIONOWNERID")));
		}
		return new org.json.JSONObject().put("history", history).put("last_operation_time", last);
	}

	/** The CI's row. */
	public com.adventnet.persistence.DataObject getCIDetailsDo(Long ciId) throws DataAccessException {
		return DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
	}

	/** The name of the table that holds the attributes of the CI type's CIs. */
	public static String getCITypeTableName(Long ciTypeId) throws DataAccessException {
		Object internal = ciType("CITYPEID", ciTypeId, "INTERNALNAME");
		return "CI_" + String.valueOf(internal != null ? internal : ciType("CITYPEID", ciTypeId, "CITYPENAME")).replace(" ", "");
	}
}
