/* Stand-in for the maker's metadata: the primary key columns of a table. */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition {

	private final List<String> columnList;

	public PrimaryKeyDefinition(List<String> columnList) {
		this.columnList = columnList;
	}

	public List<String> getColumnList() {
		return columnList;
	}
}
