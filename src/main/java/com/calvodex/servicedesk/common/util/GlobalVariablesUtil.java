package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Global variables: named values in groups, that rules and integrations use.
 */
public class GlobalVariablesUtil {

	/** Every group with its variables (GlobalVariableGroup joined to GlobalVariable). */
	public static DataObject getGVJoinDataObj() throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("GlobalVariableGroup"));
		query.addJoin(new Join("GlobalVariableGroup", "GlobalVariable", new String[] { "GROUPID" }, new String[] { "GROUPID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("GlobalVariableGroup", "*"));
		query.addSelectColumn(Column.getColumn("GlobalVariable", "*"));
		return DataAccessUtil.getInstance().get(query);
	}
}
