/*
 * Stand-in for the maker's persistence framework: one row of a table. A new Row holds a placeholder
 * (Row.Generated) in each column whose value the database generates; other rows may copy it, and the
 * engine replaces it with the real value when the row is added.
 */
package com.adventnet.persistence;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class Row {

	/** The placeholder of a generated value, until the engine fills it. */
	public static final class Generated {
		private final String column;
		private Object value;

		Generated(String column) {
			this.column = column;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value != null ? value.toString() : "<generated " + column + ">";
		}
	}

	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Map<String, Object> stored;
	private final Set<String> changed = new HashSet<>();

	public Row(String tableName) {
		this.tableName = tableName;
		TableDefinition def = MetaDataUtil.getTableDefinitionByName(tableName);
		if (def != null) {
			for (String column : def.getGeneratedColumns()) {
				values.put(column, new Generated(column));
			}
		}
	}

	/** A row as stored in the database. */
	public static Row stored(String tableName, Map<String, Object> values) {
		Row row = new Row(tableName, values);
		row.markStored();
		return row;
	}

	private Row(String tableName, Map<String, Object> values) {
		this.tableName = tableName;
		this.values.putAll(values);
	}

	public String getTableName() {
		return tableName;
	}

	public List<String> getColumns() {
		return new ArrayList<>(values.keySet());
	}

	public Object get(String columnName) {
		return values.get(columnName);
	}

	public void set(String columnName, Object value) {
		if (!values.containsKey(columnName) || !Objects.equals(values.get(columnName), value)) {
			changed.add(columnName);
		}
		values.put(columnName, value);
	}

	public Long getLong(String columnName) {
		Object value = get(columnName);
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : (value == null ? null : Long.valueOf(value.toString()));
	}

	public Integer getInt(String columnName) {
		Object value = get(columnName);
		return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : (value == null ? null : Integer.valueOf(value.toString()));
	}

	public String getString(String columnName) {
		Object value = get(columnName);
		return value == null ? null : value.toString();
	}

	public Boolean getBoolean(String columnName) {
		Object value = get(columnName);
		return value instanceof Boolean || value == null ? (Boolean) value : Boolean.valueOf(value.toString());
	}

	public Timestamp getTimestamp(String columnName) {
		return (Timestamp) get(columnName);
	}

	/** The values as last read from or written to the database, or null for a row not stored yet. */
	public Map<String, Object> getStoredValues() {
		return stored;
	}

	/** The columns set since the row was last stored. */
	public Set<String> getChangedColumns() {
		return changed;
	}

	/** Records that the row's values now stand in the database. */
	public void markStored() {
		stored = new LinkedHashMap<>(values);
		changed.clear();
	}

	/** Replaces each filled placeholder with its value. */
	public void resolveGenerated() {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() instanceof Generated && ((Generated) e.getValue()).value != null) {
				e.setValue(((Generated) e.getValue()).value);
			}
		}
	}

	Row copy() {
		Row row = new Row(tableName, values);
		row.stored = stored == null ? null : new LinkedHashMap<>(stored);
		row.changed.addAll(changed);
		return row;
	}

	@Override
	public String toString() {
		return tableName + values;
	}
}
