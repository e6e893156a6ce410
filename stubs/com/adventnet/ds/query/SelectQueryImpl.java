/* Stand-in for the maker's query framework: a select query over a base table. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	private final Table baseTable;
	private final List<Join> joins = new ArrayList<>();
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private GroupByClause groupByClause;
	private Range range;

	public SelectQueryImpl(Table baseTable) {
		this.baseTable = baseTable;
	}

	@Override
	public Table getBaseTable() {
		return baseTable;
	}

	@Override
	public List<Join> getJoins() {
		return joins;
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public List<Column> getSelectColumns() {
		return new ArrayList<>(selectColumns);
	}

	@Override
	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	@Override
	public void addSelectColumns(List<Column> columns) {
		selectColumns.addAll(columns);
	}

	@Override
	public void removeSelectColumn(Column column) {
		selectColumns.remove(column);
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public List<SortColumn> getSortColumns() {
		return new ArrayList<>(sortColumns);
	}

	@Override
	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	@Override
	public void removeSortColumn(SortColumn sortColumn) {
		sortColumns.remove(sortColumn);
	}

	@Override
	public GroupByClause getGroupByClause() {
		return groupByClause;
	}

	@Override
	public void setGroupByClause(GroupByClause groupByClause) {
		this.groupByClause = groupByClause;
	}

	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public void setRange(Range range) {
		this.range = range;
	}
}
