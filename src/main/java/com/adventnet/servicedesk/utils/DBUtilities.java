/*
 * Reads the rows of one table that match a criteria, through the shared DataAccessUtil.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Rows of a table.
 */
public class DBUtilities {

	private static final DBUtilities INSTANCE = new DBUtilities();

	public static DBUtilities getInstance() {
		return INSTANCE;
	}

	/**
	 * A criteria on another table makes DataAccessUtil join it by foreign key, throwing
	 * DataAccessException where none links them.
	 */
	public DataObject getRows(String tableName, Criteria criteria) throws DataAccessException {
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}
}
