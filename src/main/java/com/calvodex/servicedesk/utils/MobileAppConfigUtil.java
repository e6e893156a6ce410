package com.calvodex.servicedesk.utils;

import java.util.Iterator;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The settings of the mobile app (MOBILEAPPCONFIG rows), by category.
 */
public class MobileAppConfigUtil {

	/** The settings that are switched on or off, whose history shows enabled or disabled. */
	public static final java.util.List<String> ENABLEDISABLE_PARAMS_LIST = java.util.List.of("app_lock", "allow_screenshot");

	public static DataObject getMobileAppConfigurationsAsDO(String category) throws Exception {
		return DataAccessUtil.getInstance().get("MOBILEAPPCONFIG", new Criteria(Column.getColumn("MOBILEAPPCONFIG", "CATEGORY"), category, QueryConstants.EQUAL, false));
	}

	/** The category's settings: each parameter, lower-cased, with its value ("true"/"false" as booleans). */
	public static JSONObject getMobileAppConfigurationsAsJson(String category) throws Exception {
		JSONObject settings = new JSONObject();
		for (Iterator<Row> it = getMobileAppConfigurationsAsDO(category).getRows("MOBILEAPPCONFIG"); it.hasNext();) {
			Row row = it.next();
			String value = row.getString("PARAMVALUE");
			settings.put(row.getString("PARAMETER").toLowerCase(), "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value);
		}
		return settings;
	}
}
