/*
 * Stand-in for the maker's relational engine: runs the query model (SelectQuery, UpdateQuery,
 * Criteria, DataObject) as parameterised SQL over JDBC, with quoted identifiers named as in the code,
 * and reads results back into DataObjects. Keys come from the database's metadata (MetaDataUtil). A
 * transaction is one connection held by the thread (getTransactionManager).
 */
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;

public final class RelationalAPI {

	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private static final String[] OPERATORS = { "=", "<>", "LIKE", "NOT LIKE", ">=", ">", "<=", "<" };

	private DataSource dataSource;
	private final ThreadTransactionManager transactionManager = new ThreadTransactionManager();

	private RelationalAPI() {
	}

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	/** Opens the engine on a database. */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		MetaDataUtil.clear();
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public boolean isOpen() {
		return dataSource != null;
	}

	/** A new connection of its own, which the caller closes. */
	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	/** The query as the database runs it: here a copy of it, as H2 needs no rewriting. */
	public Query getModifiedQuery(Query query) {
		if (!(query instanceof SelectQueryImpl)) {
			return query;
		}
		SelectQueryImpl given = (SelectQueryImpl) query;
		SelectQueryImpl copy = new SelectQueryImpl(given.getBaseTable());
		given.getJoins().forEach(copy::addJoin);
		copy.addSelectColumns(new ArrayList<>(given.getSelectColumns()));
		copy.setCriteria(given.getCriteria());
		given.getSortColumns().forEach(copy::addSortColumn);
		copy.setGroupByClause(given.getGroupByClause());
		copy.setRange(given.getRange());
		return copy;
	}

	public TransactionManager getTransactionManager() {
		return transactionManager;
	}

	private interface Work<T> {
		T run(Connection con) throws SQLException, DataAccessException;
	}

	/** Runs the work on the thread's transaction, or else in a transaction of its own. */
	private <T> T inTransaction(Work<T> work) throws DataAccessException {
		ThreadTransaction current = transactionManager.current.get();
		try {
			if (current != null) {
				return work.run(current.connection);
			}
			try (Connection con = getConnection()) {
				con.setAutoCommit(false);
				try {
					T result = work.run(con);
					con.commit();
					return result;
				} catch (SQLException | DataAccessException | RuntimeException e) {
					con.rollback();
					throw e;
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	// ---- select ----

	/** The rows of the query, each its values by column alias (else column name), as a table view shows them. */
	public List<Map<String, Object>> executeQueryForRows(SelectQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		String sql = selectSql(query, query.getSelectColumns(), params);
		return inTransaction(con -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 0; i < query.getSelectColumns().size(); i++) {
						Column c = query.getSelectColumns().get(i);
						row.put(c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName(), rs.getObject(i + 1));
					}
					rows.add(row);
				}
			}
			return rows;
		});
	}

	public DataObject executeQuery(SelectQuery query) throws DataAccessException {
		Map<String, String> tables = tablesOf(query);
		List<Column> columns = new ArrayList<>();
		for (Column column : query.getSelectColumns()) {
			if ("*".equals(column.getColumnName()) && column.getFunction() == null) {
				TableDefinition def = definition(tables.getOrDefault(column.getTableAlias(), column.getTableAlias()));
				for (String name : def.getColumnNames()) {
					columns.add(Column.getColumn(column.getTableAlias(), name));
				}
			} else {
				columns.add(column);
			}
		}
		List<Object> params = new ArrayList<>();
		String sql = selectSql(query, columns, params);
		return inTransaction(con -> {
			DataObject result = new DataObject();
			Map<String, Set<List<Object>>> seen = new HashMap<>();
			try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Map<String, Object>> byAlias = new LinkedHashMap<>();
					for (int i = 0; i < columns.size(); i++) {
						Column c = columns.get(i);
						String name = c.getColumnName() != null ? c.getColumnName() : c.getColumnAlias();
						byAlias.computeIfAbsent(c.getTableAlias(), k -> new LinkedHashMap<>()).put(name, rs.getObject(i + 1));
					}
					byAlias.forEach((alias, values) -> {
						if (values.values().stream().allMatch(v -> v == null)) {
							return;
						}
						String table = tables.getOrDefault(alias, alias);
						TableDefinition def = MetaDataUtil.getTableDefinitionByName(table);
						List<Object> key = new ArrayList<>();
						List<String> pk = def == null ? List.of() : def.getPrimaryKey().getColumnList();
						if (!pk.isEmpty() && values.keySet().containsAll(pk)) {
							pk.forEach(p -> key.add(values.get(p)));
						} else {
							key.addAll(values.values());
						}
						if (seen.computeIfAbsent(alias, k -> new HashSet<>()).add(key)) {
							result.addRow(alias, Row.stored(table, values));
						}
					});
				}
			}
			return result;
		});
	}

	/** Table name by alias: the base table and each joined one. */
	private static Map<String, String> tablesOf(SelectQuery query) {
		Map<String, String> tables = new LinkedHashMap<>();
		tables.put(query.getBaseTable().getTableAlias(), query.getBaseTable().getTableName());
		for (Join join : query.getJoins()) {
			tables.put(join.getReferencedTableAlias(), join.getReferencedTableName());
		}
		return tables;
	}

	private String selectSql(SelectQuery query, List<Column> columns, List<Object> params) {
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(column(columns.get(i)));
		}
		sql.append(" FROM ").append(q(query.getBaseTable().getTableName())).append(' ').append(q(query.getBaseTable().getTableAlias()));
		for (Join join : query.getJoins()) {
			sql.append(join.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ")
					.append(q(join.getReferencedTableName())).append(' ').append(q(join.getReferencedTableAlias())).append(" ON ");
			for (int i = 0; i < join.getBaseColumns().length; i++) {
				sql.append(i > 0 ? " AND " : "").append(q(join.getBaseTableAlias())).append('.').append(q(join.getBaseColumns()[i]))
						.append(" = ").append(q(join.getReferencedTableAlias())).append('.').append(q(join.getReferencedColumns()[i]));
			}
		}
		if (query.getCriteria() != null) {
			sql.append(" WHERE ").append(criteria(query.getCriteria(), params));
		}
		GroupByClause groupBy = query.getGroupByClause();
		if (groupBy != null) {
			sql.append(" GROUP BY ");
			for (int i = 0; i < groupBy.getGroupByColumns().size(); i++) {
				sql.append(i > 0 ? ", " : "").append(column(groupBy.getGroupByColumns().get(i)));
			}
			if (groupBy.getCriteriaForHavingClause() != null) {
				sql.append(" HAVING ").append(criteria(groupBy.getCriteriaForHavingClause(), params));
			}
		}
		List<SortColumn> sorts = query.getSortColumns();
		for (int i = 0; i < sorts.size(); i++) {
			sql.append(i > 0 ? ", " : " ORDER BY ").append(column(sorts.get(i).getColumn())).append(sorts.get(i).isAscending() ? " ASC" : " DESC");
		}
		Range range = query.getRange();
		if (range != null) {
			if (range.getNumberOfObjects() > 0) {
				sql.append(" LIMIT ").append(range.getNumberOfObjects());
			}
			sql.append(" OFFSET ").append(Math.max(range.getStartIndex(), 1) - 1);
		}
		return sql.toString();
	}

	private static String q(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	private static String column(Column c) {
		if (c.getFunction() != null) {
			String inner = column(c.getColumn());
			return "DISTINCT".equals(c.getFunction()) ? "DISTINCT " + inner : c.getFunction() + "(" + inner + ")";
		}
		return q(c.getTableAlias()) + '.' + q(c.getColumnName());
	}

	private String criteria(Criteria c, List<Object> params) {
		String sql;
		if (c.getOperator() != null) {
			sql = "(" + criteria(c.getLeftCriteria(), params) + " " + c.getOperator() + " " + criteria(c.getRightCriteria(), params) + ")";
		} else {
			int cmp = c.getComparator();
			Object value = c.getValue();
			List<Object> list = Criteria.asList(value);
			boolean upper = !c.isCaseSensitive() && (value instanceof String || list != null);
			String col = upper ? "UPPER(" + column(c.getColumn()) + ")" : column(c.getColumn());
			if (value instanceof DerivedColumn) {
				SelectQuery sub = ((DerivedColumn) value).getSubQuery();
				sql = col + (cmp == 9 || cmp == 1 ? " NOT IN (" : " IN (") + selectSql(sub, sub.getSelectColumns(), params) + ")";
			} else if (value instanceof Column) {
				sql = col + ' ' + OPERATORS[cmp] + ' ' + column((Column) value);
			} else if (list != null) {
				boolean in = cmp != 9 && cmp != 1;
				if (list.isEmpty()) {
					sql = in ? "1 = 0" : "1 = 1";
				} else {
					StringBuilder sb = new StringBuilder(col).append(in ? " IN (" : " NOT IN (");
					for (int i = 0; i < list.size(); i++) {
						sb.append(i > 0 ? ", ?" : "?");
						params.add(upper && list.get(i) instanceof String ? ((String) list.get(i)).toUpperCase() : list.get(i));
					}
					sql = sb.append(')').toString();
				}
			} else if (value == null && (cmp == 0 || cmp == 1)) {
				sql = col + (cmp == 0 ? " IS NULL" : " IS NOT NULL");
			} else {
				sql = col + ' ' + OPERATORS[cmp == 8 ? 0 : cmp == 9 ? 1 : cmp] + " ?";
				if (cmp == 2 || cmp == 3) {
					value = value.toString().replace("%", "\\%").replace("_", "\\_").replace('*', '%');
				}
				params.add(upper ? ((String) value).toUpperCase() : value);
			}
		}
		return c.isNegate() ? "NOT " + sql : sql;
	}

	private static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			Object value = params.get(i);
			// a JSON value goes to its column as text
			value = value instanceof org.json.JSONObject || value instanceof org.json.JSONArray ? value.toString() : value;
			ps.setObject(i + 1, value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)
					? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value);
		}
		return ps;
	}

	private static TableDefinition definition(String table) throws DataAccessException {
		TableDefinition def = MetaDataUtil.getTableDefinitionByName(table);
		if (def == null) {
			throw new DataAccessException("No such table: " + table);
		}
		return def;
	}

	// ---- writes ----

	/** Deletes the rows that match the criteria from the table of its columns; returns their count. */
	public int delete(Criteria criteria) throws DataAccessException {
		String table = tableOf(criteria);
		List<Object> params = new ArrayList<>();
		String sql = "DELETE FROM " + q(table) + " WHERE " + criteria(criteria, params);
		int count = inTransaction(con -> {
			try (PreparedStatement ps = prepare(con, sql, params)) {
				return ps.executeUpdate();
			}
		});
		changed(table);
		return count;
	}

	/** Sets the columns of the rows that match; returns their count. */
	public int update(UpdateQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("UPDATE ").append(q(query.getTableName())).append(" SET ");
		int i = 0;
		for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
			sql.append(i++ > 0 ? ", " : "").append(q(e.getKey())).append(" = ?");
			params.add(e.getValue());
		}
		if (query.getCriteria() != null) {
			sql.append(" WHERE ").append(criteria(query.getCriteria(), params));
		}
		int count = inTransaction(con -> {
			try (PreparedStatement ps = prepare(con, sql.toString(), params)) {
				return ps.executeUpdate();
			}
		});
		changed(query.getTableName());
		return count;
	}

	private static String tableOf(Criteria criteria) {
		return criteria.getOperator() != null ? tableOf(criteria.getLeftCriteria()) : criteria.getColumn().getTableAlias();
	}

	/** Gives each placeholder of a generated value in the DataObject its value from the database. */
	public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
		inTransaction(con -> {
			fill(con, dataObject);
			return null;
		});
		return dataObject;
	}

	private static void fill(Connection con, DataObject dataObject) throws SQLException, DataAccessException {
		for (Row row : dataObject.getAllRows()) {
			TableDefinition def = definition(row.getTableName());
			for (String column : row.getColumns()) {
				Object value = row.get(column);
				if (value instanceof Row.Generated && ((Row.Generated) value).getValue() == null) {
					if (def.getGeneratorExpression(column) == null) {
						continue;
					}
					try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT " + def.getGeneratorExpression(column))) {
						rs.next();
						((Row.Generated) value).setValue(rs.getObject(1));
					}
				}
			}
		}
		for (Row row : dataObject.getAllRows()) {
			row.resolveGenerated();
		}
	}

	/** Writes the rows deleted, changed and added in the DataObject, in one transaction. */
	public DataObject persist(DataObject dataObject) throws DataAccessException {
		Set<String> changedTables = new LinkedHashSet<>();
		inTransaction(con -> {
			Map<String, Integer> depths = new HashMap<>();
			Comparator<Row> byDepth = Comparator.comparingInt(r -> depths.computeIfAbsent(r.getTableName(), t -> depth(t, new HashSet<>())));
			List<Row> deleted = new ArrayList<>(dataObject.getDeletedRows());
			deleted.sort(byDepth.reversed());
			for (Row row : deleted) {
				List<Object> params = new ArrayList<>();
				String where = keyWhere(row, params);
				execute(con, "DELETE FROM " + q(row.getTableName()) + " WHERE " + where, params);
				changedTables.add(row.getTableName());
			}
			List<Row> added = new ArrayList<>(dataObject.getAddedRows());
			fill(con, dataObject);
			for (Row row : dataObject.getUpdatedRows()) {
				List<Object> params = new ArrayList<>();
				StringBuilder sql = new StringBuilder("UPDATE ").append(q(row.getTableName())).append(" SET ");
				int i = 0;
				for (String column : row.getChangedColumns()) {
					sql.append(i++ > 0 ? ", " : "").append(q(column)).append(" = ?");
					params.add(row.get(column));
				}
				sql.append(" WHERE ").append(keyWhere(row, params));
				execute(con, sql.toString(), params);
				changedTables.add(row.getTableName());
			}
			added.sort(byDepth);
			for (Row row : added) {
				List<Object> params = new ArrayList<>();
				List<String> names = new ArrayList<>();
				for (String column : row.getColumns()) {
					Object value = row.get(column);
					if (value instanceof Row.Generated) {
						throw new DataAccessException("No value for " + row.getTableName() + "." + column + ": its row was not added");
					}
					if (value != null) {
						names.add(q(column));
						params.add(value);
					}
				}
				execute(con, "INSERT INTO " + q(row.getTableName()) + " (" + String.join(", ", names) + ") VALUES ("
						+ String.join(", ", Collections.nCopies(names.size(), "?")) + ")", params);
				changedTables.add(row.getTableName());
			}
			return null;
		});
		dataObject.markStored();
		changedTables.forEach(this::changed);
		return dataObject;
	}

	private static void execute(Connection con, String sql, List<Object> params) throws SQLException {
		try (PreparedStatement ps = prepare(con, sql, params)) {
			ps.executeUpdate();
		}
	}

	/** The WHERE of a stored row: its primary key as stored, or all its stored values. */
	private static String keyWhere(Row row, List<Object> params) throws DataAccessException {
		List<String> pk = definition(row.getTableName()).getPrimaryKey().getColumnList();
		Map<String, Object> stored = row.getStoredValues();
		List<String> parts = new ArrayList<>();
		for (String column : pk.isEmpty() ? new ArrayList<>(stored.keySet()) : pk) {
			Object value = stored.get(column);
			parts.add(q(column) + (value == null ? " IS NULL" : " = ?"));
			if (value != null) {
				params.add(value);
			}
		}
		return String.join(" AND ", parts);
	}

	/** How many tables stand above this one by foreign keys: parents are written first, deleted last. */
	private static int depth(String table, Set<String> visiting) {
		TableDefinition def = MetaDataUtil.getTableDefinitionByName(table);
		int depth = 0;
		if (def != null && visiting.add(table)) {
			for (TableDefinition.ForeignKey fk : def.getForeignKeys()) {
				if (!visiting.contains(fk.getReferencedTable())) {
					depth = Math.max(depth, 1 + depth(fk.getReferencedTable(), visiting));
				}
			}
			visiting.remove(table);
		}
		return depth;
	}

	// ---- transactions ----

	/** Records a write to the table: the cache drops what it holds of it now and, on rollback, again. */
	private void changed(String table) {
		ThreadTransaction current = transactionManager.current.get();
		if (current != null) {
			current.changedTables.add(table);
		}
		CacheManager.getCacheRepository().tableChanged(table);
	}

	private static final class ThreadTransaction implements Transaction {
		private final Connection connection;
		private final Set<String> changedTables = new HashSet<>();
		private final List<Synchronization> synchronizations = new ArrayList<>();
		private boolean rollbackOnly;

		ThreadTransaction(Connection connection) {
			this.connection = connection;
		}

		@Override
		public void commit() throws RollbackException, SystemException {
			try (Connection con = connection) {
				if (rollbackOnly) {
					changedTables.forEach(CacheManager.getCacheRepository()::tableChanged);
					con.rollback();
					// When the transaction is marked for rollback, this throws before any
					// synchronization hears afterCompletion. In JTA, synchronizations are told of
					// the rollback with STATUS_ROLLEDBACK before the RollbackException reaches the
					// caller.
					throw new RollbackException("The transaction was marked for rollback");
				}
				con.commit();
			} catch (SQLException e) {
				throw (SystemException) new SystemException(e.getMessage()).initCause(e);
			}
			synchronizations.forEach(sync -> sync.afterCompletion(javax.transaction.Status.STATUS_COMMITTED));
		}

		@Override
		public void rollback() throws SystemException {
			changedTables.forEach(CacheManager.getCacheRepository()::tableChanged);
			try (Connection con = connection) {
				con.rollback();
			} catch (SQLException e) {
				throw (SystemException) new SystemException(e.getMessage()).initCause(e);
			}
			synchronizations.forEach(sync -> sync.afterCompletion(javax.transaction.Status.STATUS_ROLLEDBACK));
		}

		@Override
		public void setRollbackOnly() {
			rollbackOnly = true;
		}

		@Override
		public int getStatus() {
			return rollbackOnly ? javax.transaction.Status.STATUS_MARKED_ROLLBACK : javax.transaction.Status.STATUS_ACTIVE;
		}

		/**
		 * This stub enlists no resource and always gives false, unlike JTA, where the resource is
		 * enlisted in the transaction and true is given on success.
		 */
		@Override
		public boolean enlistResource(XAResource resource) {
			return false;
		}

		@Override
		public boolean delistResource(XAResource resource, int flag) {
			return false;
		}

		/**
		 * This stub never calls a synchronization's beforeCompletion, only afterCompletion. In
		 * JTA, the transaction manager calls beforeCompletion before the commit process starts.
		 */
		@Override
		/** The synchronization hears the end of the transaction (afterCompletion) once it has ended. */
		public void registerSynchronization(Synchronization sync) {
			synchronizations.add(sync);
		}
	}

	private final class ThreadTransactionManager implements TransactionManager {
		private final ThreadLocal<ThreadTransaction> current = new ThreadLocal<>();

		@Override
		public void begin() throws NotSupportedException, SystemException {
			if (current.get() != null) {
				throw new NotSupportedException("A transaction is already running on this thread");
			}
			try {
				Connection con = getConnection();
				con.setAutoCommit(false);
				current.set(new ThreadTransaction(con));
			} catch (SQLException e) {
				throw (SystemException) new SystemException(e.getMessage()).initCause(e);
			}
		}

		private ThreadTransaction end() {
			ThreadTransaction t = current.get();
			if (t == null) {
				throw new IllegalStateException("No transaction on this thread");
			}
			current.remove();
			return t;
		}

		@Override
		public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
			end().commit();
		}

		@Override
		public void rollback() throws SystemException {
			end().rollback();
		}

		@Override
		public Transaction suspend() {
			Transaction t = current.get();
			current.remove();
			return t;
		}

		@Override
		public void resume(Transaction transaction) {
			current.set((ThreadTransaction) transaction);
		}

		@Override
		public Transaction getTransaction() {
			return current.get();
		}

		@Override
		public int getStatus() {
			ThreadTransaction t = current.get();
			return t == null ? javax.transaction.Status.STATUS_NO_TRANSACTION : t.getStatus();
		}

		@Override
		public void setRollbackOnly() {
			ThreadTransaction t = current.get();
			if (t == null) {
				throw new IllegalStateException("No transaction on this thread");
			}
			t.setRollbackOnly();
		}

		/**
		 * This stub ignores the timeout, so no transaction begun here ever times out. In JTA, the
		 * value sets the timeout of transactions that begin() later starts on this thread.
		 */
		@Override
		public void setTransactionTimeout(int seconds) {
		}
	}
}
