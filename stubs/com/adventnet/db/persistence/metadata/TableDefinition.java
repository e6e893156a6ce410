/* Stand-in for the maker's metadata: a table's columns, keys and references, as the database describes them. */
package com.adventnet.db.persistence.metadata;

import java.util.List;
import java.util.Map;

public class TableDefinition {

	/** A foreign key: columns of this table that hold the referenced columns of another. */
	public static class ForeignKey {
		private final String referencedTable;
		private final List<String> columns;
		private final List<String> referencedColumns;

		public ForeignKey(String referencedTable, List<String> columns, List<String> referencedColumns) {
			this.referencedTable = referencedTable;
			this.columns = columns;
			this.referencedColumns = referencedColumns;
		}

		public String getReferencedTable() {
			return referencedTable;
		}

		public List<String> getColumns() {
			return columns;
		}

		public List<String> getReferencedColumns() {
			return referencedColumns;
		}
	}

	private final String tableName;
	private final List<String> columnNames;
	private final PrimaryKeyDefinition primaryKey;
	private final Map<String, String> generatedColumns;
	private final List<ForeignKey> foreignKeys;

	public TableDefinition(String tableName, List<String> columnNames, PrimaryKeyDefinition primaryKey,
			Map<String, String> generatedColumns, List<ForeignKey> foreignKeys) {
		this.tableName = tableName;
		this.columnNames = columnNames;
		this.primaryKey = primaryKey;
		this.generatedColumns = generatedColumns;
		this.foreignKeys = foreignKeys;
	}

	public String getTableName() {
		return tableName;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}

	/** The columns whose value the database generates. */
	public List<String> getGeneratedColumns() {
		return List.copyOf(generatedColumns.keySet());
	}

	/** The SQL expression (a sequence's next value) that generates the column's value. */
	public String getGeneratorExpression(String column) {
		return generatedColumns.get(column);
	}

	public List<ForeignKey> getForeignKeys() {
		return foreignKeys;
	}
}
