/*
 * Builds Criteria and single-column Joins from plain table and column names, so callers such as
 * PurchaseOrderAPIUtil need not build Column objects themselves.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

/**
 * Short forms of criteria and joins.
 */
public class QueryUtil {

	/**
	 * The comparator goes unchanged to Criteria; PurchaseOrderAPIUtil passes 0 with one id and 8
	 * with a list of ids.
	 */
	public static Criteria getCriteria(String table, String column, Object value, int comparator) {
		return new Criteria(Column.getColumn(table, column), value, comparator);
	}

	/**
	 * Joins on exactly one column pair, baseColumn to referencedColumn; joinType goes unchanged to
	 * Join.
	 */
	public static Join getJoin(String baseTable, String referencedTable, String baseColumn, String referencedColumn, int joinType) {
		return new Join(baseTable, referencedTable, new String[] { baseColumn }, new String[] { referencedColumn }, joinType);
	}
}
