/*
 * Stand-in for the maker's table model of a query's result: its rows, each a map from the
 * query's select columns to their values; a count is an Integer.
 */
package com.adventnet.model.table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Column;

public class CVTableModel {

	private final List<Column> columns;
	private final List<Map<String, Object>> rows;

	public CVTableModel(List<Column> columns, List<Map<String, Object>> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	public int getRowCount() {
		return rows.size();
	}

	public HashMap<Column, Object> getRow(int index) {
		HashMap<Column, Object> row = new HashMap<>();
		for (Column column : columns) {
			Object value = rows.get(index).get(column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
			row.put(column, "COUNT".equals(column.getFunction()) && value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : value);
		}
		return row;
	}
}
