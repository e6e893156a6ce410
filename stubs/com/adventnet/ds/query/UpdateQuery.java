/* Stand-in for the maker's query framework: an update of the rows of one table that match a criteria. */
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {

	String getTableName();

	void setUpdateColumn(String columnName, Object value);

	Map<String, Object> getUpdateColumns();

	Criteria getCriteria();

	void setCriteria(Criteria criteria);
}
