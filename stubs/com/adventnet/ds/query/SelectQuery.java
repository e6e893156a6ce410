/* Stand-in for the maker's query framework: a select query. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

	Table getBaseTable();

	List<Join> getJoins();

	void addJoin(Join join);

	List<Column> getSelectColumns();

	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	void removeSelectColumn(Column column);

	Criteria getCriteria();

	void setCriteria(Criteria criteria);

	List<SortColumn> getSortColumns();

	void addSortColumn(SortColumn sortColumn);

	void removeSortColumn(SortColumn sortColumn);

	GroupByClause getGroupByClause();

	void setGroupByClause(GroupByClause groupByClause);

	Range getRange();

	void setRange(Range range);
}
