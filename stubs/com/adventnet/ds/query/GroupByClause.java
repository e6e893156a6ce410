/* Stand-in for the maker's query framework: the group-by columns of a query, with an optional having criteria. */
package com.adventnet.ds.query;

import java.util.List;

public class GroupByClause {

	private final List<Column> groupByColumns;
	private final Criteria havingCriteria;

	public GroupByClause(List<Column> groupByColumns) {
		this(groupByColumns, null);
	}

	public GroupByClause(List<Column> groupByColumns, Criteria havingCriteria) {
		this.groupByColumns = groupByColumns;
		this.havingCriteria = havingCriteria;
	}

	public List<Column> getGroupByColumns() {
		return groupByColumns;
	}

	public Criteria getCriteriaForHavingClause() {
		return havingCriteria;
	}
}
