/*
 * Stand-in for the maker's persistence framework: rows grouped by table (or alias), with the rows
 * added, changed and deleted since they were read, which the engine writes on update.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class DataObject implements Cloneable {

	private Map<String, List<Row>> tables = new LinkedHashMap<>();
	private List<Row> added = new ArrayList<>();
	private List<Row> deleted = new ArrayList<>();

	public boolean isEmpty() {
		return tables.values().stream().allMatch(List::isEmpty);
	}

	public boolean containsTable(String tableName) {
		return tables.containsKey(tableName) && !tables.get(tableName).isEmpty();
	}

	public List<String> getTableNames() {
		List<String> names = new ArrayList<>();
		tables.forEach((name, rows) -> {
			if (!rows.isEmpty()) {
				names.add(name);
			}
		});
		return names;
	}

	public int size(String tableName) {
		return containsTable(tableName) ? tables.get(tableName).size() : -1;
	}

	private List<Row> rows(String tableName) {
		return tables.getOrDefault(tableName, new ArrayList<>());
	}

	public Iterator<Row> getRows(String tableName) {
		return new ArrayList<>(rows(tableName)).iterator();
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria) {
		return find(tableName, criteria).iterator();
	}

	/** A data object of the table's rows that match the criteria. */
	public DataObject getDataObject(String tableName, Criteria criteria) {
		DataObject result = new DataObject();
		find(tableName, criteria).forEach(row -> result.addRow(tableName, row));
		return result;
	}

	/** The rows of the table joined to the given row by a foreign key between their tables. */
	public Iterator<Row> getRows(String tableName, Row related) {
		return related(tableName, related).iterator();
	}

	public Row getRow(String tableName) {
		return getFirstRow(tableName);
	}

	public Row getRow(String tableName, Criteria criteria) {
		List<Row> found = find(tableName, criteria);
		return found.isEmpty() ? null : found.get(0);
	}

	public Row getRow(String tableName, Row related) {
		List<Row> found = related(tableName, related);
		return found.isEmpty() ? null : found.get(0);
	}

	public Row getFirstRow(String tableName) {
		return containsTable(tableName) ? tables.get(tableName).get(0) : null;
	}

	public Object getFirstValue(String tableName, String columnName) {
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public Object getValue(String tableName, String columnName, Criteria criteria) {
		Row row = getRow(tableName, criteria);
		return row == null ? null : row.get(columnName);
	}

	public void addRow(Row row) {
		addRow(row.getTableName(), row);
		added.add(row);
	}

	/** Puts a stored row under a table name or alias; the engine fills results with it. */
	public void addRow(String tableAlias, Row row) {
		tables.computeIfAbsent(tableAlias, k -> new ArrayList<>()).add(row);
	}

	public void updateRow(Row row) throws DataAccessException {
		for (List<Row> rows : tables.values()) {
			if (rows.stream().anyMatch(r -> r == row)) {
				return;
			}
		}
		List<Row> rows = rows(row.getTableName());
		for (int i = 0; i < rows.size(); i++) {
			Row old = rows.get(i);
			if (old.getStoredValues() != null && samePrimaryKey(old, row)) {
				Row copy = Row.stored(row.getTableName(), old.getStoredValues());
				for (String column : row.getColumns()) {
					copy.set(column, row.get(column));
				}
				rows.set(i, copy);
				return;
			}
		}
		throw new DataAccessException("No row to update in " + row.getTableName() + ": " + row);
	}

	public void deleteRow(Row row) {
		for (List<Row> rows : tables.values()) {
			for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
				Row r = it.next();
				if (r == row || (r.getTableName().equals(row.getTableName()) && samePrimaryKey(r, row))) {
					it.remove();
					if (!added.remove(r) && r.getStoredValues() != null) {
						deleted.add(r);
					}
					return;
				}
			}
		}
	}

	public void deleteRows(String tableName, Criteria criteria) {
		for (Row row : criteria == null ? new ArrayList<>(rows(tableName)) : find(tableName, criteria)) {
			deleteRow(row);
		}
	}

	public void set(String tableName, String columnName, Object value) {
		for (Row row : rows(tableName)) {
			row.set(columnName, value);
		}
	}

	/** The writes that an update would make: "insert", "update" and "delete" with their rows. */
	public List<String> getOperations() {
		List<String> ops = new ArrayList<>();
		added.forEach(r -> ops.add("insert " + r));
		getUpdatedRows().forEach(r -> ops.add("update " + r));
		deleted.forEach(r -> ops.add("delete " + r));
		return ops;
	}

	public List<Row> getAddedRows() {
		return added;
	}

	public List<Row> getDeletedRows() {
		return deleted;
	}

	public List<Row> getUpdatedRows() {
		List<Row> updated = new ArrayList<>();
		for (List<Row> rows : tables.values()) {
			for (Row row : rows) {
				if (row.getStoredValues() != null && !row.getChangedColumns().isEmpty()) {
					updated.add(row);
				}
			}
		}
		return updated;
	}

	public List<Row> getAllRows() {
		List<Row> all = new ArrayList<>();
		tables.values().forEach(all::addAll);
		return all;
	}

	/** After the engine has written the changes: every row is stored, placeholders hold their values. */
	public void markStored() {
		for (Row row : getAllRows()) {
			row.resolveGenerated();
			row.markStored();
		}
		added.clear();
		deleted.clear();
	}

	@Override
	public Object clone() {
		DataObject copy = new DataObject();
		Map<Row, Row> copies = new java.util.IdentityHashMap<>();
		tables.forEach((name, rows) -> {
			List<Row> list = new ArrayList<>();
			for (Row row : rows) {
				list.add(copies.computeIfAbsent(row, Row::copy));
			}
			copy.tables.put(name, list);
		});
		added.forEach(r -> copy.added.add(copies.computeIfAbsent(r, Row::copy)));
		deleted.forEach(r -> copy.deleted.add(r.copy()));
		return copy;
	}

	/**
	 * The rows of the table that match; a criteria on another table's column matches the rows
	 * joined (by a foreign key) to a row of that table that matches it.
	 */
	private List<Row> find(String tableName, Criteria criteria) {
		List<Row> found = new ArrayList<>();
		String other = criteria == null || criteria.getColumn() == null ? null : criteria.getColumn().getTableAlias();
		for (Row row : rows(tableName)) {
			if (criteria == null || (other == null || other.equals(tableName) || !containsTable(other) ? matches(criteria, row)
					: related(other, row).stream().anyMatch(o -> matches(criteria, o)))) {
				found.add(row);
			}
		}
		return found;
	}

	private List<Row> related(String tableName, Row related) {
		List<Row> found = new ArrayList<>();
		for (Row row : rows(tableName)) {
			if (joined(row, related) || joined(related, row)) {
				found.add(row);
			}
		}
		return found;
	}

	/** Whether the child's foreign key to the parent's table holds the parent's key. */
	private static boolean joined(Row child, Row parent) {
		TableDefinition def = MetaDataUtil.getTableDefinitionByName(child.getTableName());
		for (TableDefinition.ForeignKey fk : def == null ? List.<TableDefinition.ForeignKey>of() : def.getForeignKeys()) {
			if (!fk.getReferencedTable().equals(parent.getTableName())) {
				continue;
			}
			boolean all = true;
			for (int i = 0; i < fk.getColumns().size(); i++) {
				Object value = child.get(fk.getColumns().get(i));
				all &= value != null && compare(value, parent.get(fk.getReferencedColumns().get(i)), true) == 0;
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	private static boolean samePrimaryKey(Row a, Row b) {
		TableDefinition def = MetaDataUtil.getTableDefinitionByName(a.getTableName());
		if (def == null || def.getPrimaryKey().getColumnList().isEmpty()) {
			return false;
		}
		for (String column : def.getPrimaryKey().getColumnList()) {
			if (compare(a.get(column), b.get(column), true) != 0) {
				return false;
			}
		}
		return true;
	}

	/** Whether a criteria holds for a row, as the database would tell on the same values. */
	static boolean matches(Criteria criteria, Row row) {
		return Boolean.TRUE.equals(evaluate(criteria, row));
	}

	/** True, false, or null where SQL's answer is unknown (a comparison with a null value). */
	private static Boolean evaluate(Criteria criteria, Row row) {
		Boolean result;
		if (criteria.getOperator() != null) {
			Boolean left = evaluate(criteria.getLeftCriteria(), row);
			Boolean right = evaluate(criteria.getRightCriteria(), row);
			boolean and = "AND".equals(criteria.getOperator());
			if (Boolean.valueOf(!and).equals(left) || Boolean.valueOf(!and).equals(right)) {
				result = !and;
			} else {
				result = left == null || right == null ? null : and;
			}
		} else {
			Object actual = row.get(criteria.getColumn().getColumnName());
			Object expected = criteria.getValue();
			if (expected instanceof Column) {
				expected = row.get(((Column) expected).getColumnName());
			}
			List<Object> list = Criteria.asList(expected);
			boolean cs = criteria.isCaseSensitive();
			int cmp = criteria.getComparator();
			if (list == null && expected == null && (cmp == 0 || cmp == 1)) {
				result = (actual == null) == (cmp == 0);
			} else if (actual == null || (list == null && expected == null)) {
				result = null;
			} else if (list != null) {
				result = list.stream().anyMatch(v -> compare(actual, v, cs) == 0) == (cmp != 1 && cmp != 9);
			} else {
				int c = compare(actual, expected, cs);
				result = cmp == 0 || cmp == 8 ? c == 0 : cmp == 1 || cmp == 9 ? c != 0
						: cmp == 4 ? c >= 0 : cmp == 5 ? c > 0 : cmp == 6 ? c <= 0 : c < 0;
			}
		}
		return result == null ? null : Boolean.valueOf(result != criteria.isNegate());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b, boolean caseSensitive) {
		if (a == null || b == null) {
			return Objects.equals(a, b) ? 0 : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof String || b instanceof String) {
			return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.equals(b) ? 0 : 1;
	}
}
