package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;

/**
 * Queries that give one number.
 */
public class DButilities {

	private static final DButilities INSTANCE = new DButilities();

	public static DButilities getInstance() {
		return INSTANCE;
	}

	/** The value of the query's select column at the place given (from 1), as a count; 0 where there is none. */
	public Long executeAndGetCountFromDB(SelectQuery query, int column) throws DataAccessException {
		Column c = (Column) query.getSelectColumns().get(column - 1);
		Object value = DataAccessUtil.getInstance().get(query).getFirstValue(c.getTableAlias(), c.getColumnName());
		return value == null ? 0L : ((Number) value).longValue();
	}
}
