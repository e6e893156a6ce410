package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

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
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0)
				.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0));
		return (String) DataAccessUtil.getInstance().get("GlobalConfig", criteria).getFirstValue("GlobalConfig", "PARAMVALUE");
	}
}
