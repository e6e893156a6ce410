package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Resources", "CIID"), ciIds, 8));
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"), ciIds, 8));
	}

	private static Object ciType(String column, Object value, String wanted) throws DataAccessException {
		return DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", column), value, 0)).getFirstValue("CIType", wanted);
	}

	/** The CI type of the resource's CI; null where it has none. */
	public Long getCITypeIdForResource(Long resourceId) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0))
				.getFirstValue("CI", "CITYPEID");
	}

	public Long getCIIDForResourceId(Long resourceId) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0))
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

	/** The name of the table that holds the attributes of the CI type's CIs. */
	public static String getCITypeTableName(Long ciTypeId) throws DataAccessException {
		Object internal = ciType("CITYPEID", ciTypeId, "INTERNALNAME");
		return "CI_" + String.valueOf(internal != null ? internal : ciType("CITYPEID", ciTypeId, "CITYPENAME")).replace(" ", "");
	}
}
