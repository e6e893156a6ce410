/* Stand-in for the maker's query framework: a join of a query (LEFT_JOIN 1, INNER_JOIN 2). */
package com.adventnet.ds.query;

public class Join {

	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseTableAlias;
	private final String referencedTableName;
	private final String referencedTableAlias;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
	}

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
			String baseTableAlias, String referencedTableAlias, int joinType) {
		this.baseTableAlias = baseTableAlias;
		this.referencedTableName = referencedTable;
		this.referencedTableAlias = referencedTableAlias;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}

	public String getBaseTableAlias() {
		return baseTableAlias;
	}

	public String getReferencedTableName() {
		return referencedTableName;
	}

	public String getReferencedTableAlias() {
		return referencedTableAlias;
	}

	public String[] getBaseColumns() {
		return baseColumns;
	}

	public String[] getReferencedColumns() {
		return referencedColumns;
	}

	public int getJoinType() {
		return joinType;
	}
}
