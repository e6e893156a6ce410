package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The project's door to the database: reads into DataObjects and writes their changes.
 */
public class DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	protected DataAccessUtil() {
	}

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	public DataObject constructDataObject() {
		return new DataObject();
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		return RelationalAPI.getInstance().executeQuery(query);
	}

	/**
	 * The rows of the table that match the criteria. A criteria on another table joins it by the
	 * foreign key between the two.
	 */
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		Set<String> others = new LinkedHashSet<>();
		tablesOf(criteria, others);
		others.remove(tableName);
		for (String other : others) {
			query.addJoin(join(tableName, other));
		}
		query.setCriteria(criteria);
		return get(query);
	}

	private static void tablesOf(Criteria criteria, Set<String> tables) {
		if (criteria == null) {
			return;
		}
		if (criteria.getOperator() != null) {
			tablesOf(criteria.getLeftCriteria(), tables);
			tablesOf(criteria.getRightCriteria(), tables);
		} else {
			tables.add(criteria.getColumn().getTableAlias());
		}
	}

	private static Join join(String tableName, String other) throws DataAccessException {
		for (String[] pair : new String[][] { { tableName, other }, { other, tableName } }) {
			TableDefinition def = MetaDataUtil.getTableDefinitionByName(pair[0]);
			for (TableDefinition.ForeignKey fk : def == null ? java.util.List.<TableDefinition.ForeignKey>of() : def.getForeignKeys()) {
				if (fk.getReferencedTable().equals(pair[1])) {
					String[] columns = fk.getColumns().toArray(new String[0]);
					String[] referenced = fk.getReferencedColumns().toArray(new String[0]);
					return pair[0].equals(tableName) ? new Join(tableName, other, columns, referenced, Join.INNER_JOIN)
							: new Join(tableName, other, referenced, columns, Join.INNER_JOIN);
				}
			}
		}
		throw new DataAccessException("No foreign key joins " + tableName + " and " + other);
	}

	/** Writes the rows added, changed and deleted in the DataObject. */
	public DataObject update(DataObject dataObject) throws DataAccessException {
		return RelationalAPI.getInstance().persist(dataObject);
	}

	/** Sets the column of the table's row of the id; whether there is such a row. */
	public boolean setColumn(String tableName, String idColumn, Object id, String column, Object value) throws DataAccessException {
		DataObject dobj = get(tableName, new Criteria(Column.getColumn(tableName, idColumn), id, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow(tableName);
		if (row == null) {
			return false;
		}
		row.set(column, value);
		dobj.updateRow(row);
		update(dobj);
		return true;
	}

	/** Deletes the rows that match the criteria from the table its columns name. */
	public int delete(Criteria criteria) throws DataAccessException {
		return RelationalAPI.getInstance().delete(criteria);
	}

	/** Gives the new rows their generated keys before they are written. */
	public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
		return RelationalAPI.getInstance().fillGeneratedValues(dataObject);
	}
}
