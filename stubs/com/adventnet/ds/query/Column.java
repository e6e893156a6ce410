/*
 * Stand-in for the maker's query framework: a column of a query. A function column (maximum, count,
 * distinct) wraps another column; its table alias and name say where its value is put in the result.
 */
package com.adventnet.ds.query;

import java.util.Objects;

public class Column {

	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private String function;
	private Column inner;

	public Column(String tableAlias, String columnName) {
		this(tableAlias, columnName, null);
	}

	public Column(String tableAlias, String columnName, String columnAlias) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	private Column(String function, Column inner) {
		this.function = function;
		this.inner = inner;
		this.tableAlias = inner.tableAlias;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		return new Column(tableAlias, columnName, columnAlias);
	}

	public Column maximum() {
		return new Column("MAX", this);
	}

	public Column count() {
		return new Column("COUNT", this);
	}

	public Column distinct() {
		return new Column("DISTINCT", this);
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	/** MAX, COUNT or DISTINCT for a function column, else null. */
	public String getFunction() {
		return function;
	}

	/** The column a function column applies to. */
	public Column getColumn() {
		return inner;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Column)) {
			return false;
		}
		Column c = (Column) o;
		return Objects.equals(tableAlias, c.tableAlias) && Objects.equals(columnName, c.columnName)
				&& Objects.equals(columnAlias, c.columnAlias) && Objects.equals(function, c.function)
				&& Objects.equals(inner, c.inner);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableAlias, columnName, columnAlias, function, inner);
	}

	@Override
	public String toString() {
		return function != null ? function + "(" + inner + ")" : tableAlias + "." + columnName;
	}
}
