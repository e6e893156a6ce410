package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Settings stored in the GlobalConfig table, by category and parameter.
 */
public class GlobalConfigUtil {

	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance() {
		return INSTANCE;
	}

	/** The value of the parameter in the category, or null where it is not set. */
	public String getGlobalConfigValue(String parameter, String category) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL));
		return (String) DataAccessUtil.getInstance().get("GlobalConfig", criteria).getFirstValue("GlobalConfig", "PARAMVALUE");
	}

	/** The value of the parameter in the category, or the default where it is not set. */
	public String getGlobalConfigValue(String parameter, String category, String dflt) throws DataAccessException {
		String value = getGlobalConfigValue(parameter, category);
		return value == null ? dflt : value;
	}

	/** Sets the value of the parameter in the category, adding the setting where it is new. */
	public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL));
		DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
		Row row = dobj.getFirstRow("GlobalConfig");
		if (row == null) {
			row = new Row("GlobalConfig");
			row.set("PARAMETER", parameter);
			row.set("CATEGORY", category);
			dobj.addRow(row);
		}
		row.set("PARAMVALUE", value);
		DataAccessUtil.getInstance().update(dobj);
	}
}
