/*
 * Pins down how the data engine behaves, reached through DataAccessUtil, on a small fixed set of
 * ErrorLog, Attachment and ErrorLogAttachments rows reset before every test. The tests cover
 * criteria judged both in SQL and on rows already loaded, sub-queries, joins with aliases, sort
 * and range, and grouping. They also cover inserting a parent and child together, updates and
 * deletes by criteria and by DataObject, and transaction rollback. Helpers build a sorted ErrorLog
 * query and collect ids from a DataObject, so each result compares as a plain list.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.TransactionManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.TestDatabase;

/** The engine's rules that the jobs rest on, through the project's door to it. */
class DataAccessUtilTest {

	private static final DataAccessUtil DAU = DataAccessUtil.getInstance();

	@BeforeEach
	void rows() throws Exception {
		// Link rows are deleted before the logs and attachments they point at. Seed: logs 1 to 4
		// with types Info, Error, NULL and info at times 10, 20, 30 and 40; attachments 11 to 13;
		// log 1 links 11 and 12, log 2 links 13, logs 3 and 4 none.
		TestDatabase.sql("DELETE FROM \"ErrorLogAttachments\"", "DELETE FROM \"ErrorLog\"", "DELETE FROM \"Attachment\"",
				"INSERT INTO \"ErrorLog\" (\"ERRORLOGID\", \"TYPE\", \"OCCURREDTIME\") VALUES (1, 'Info', 10), (2, 'Error', 20), (3, NULL, 30), (4, 'info', 40)",
				"INSERT INTO \"Attachment\" VALUES (11, 'a', 'p/a'), (12, 'b', 'p/b'), (13, 'c', 'p/c')",
				"INSERT INTO \"ErrorLogAttachments\" VALUES (1, 11), (1, 12), (2, 13)");
	}

	private static Column col(String table, String column) {
		return Column.getColumn(table, column);
	}

	/**
	 * Reads the column as a Long from each row of the table in the DataObject's own order, so a
	 * caller needing a fixed order must sort in the query.
	 */
	private static List<Long> ids(DataObject d, String table, String column) {
		List<Long> ids = new ArrayList<>();
		for (Iterator<Row> it = d.getRows(table); it.hasNext();) {
			ids.add(it.next().getLong(column));
		}
		return ids;
	}

	/**
	 * Sorting by ERRORLOGID ascending makes the result match an ordered list; a null criteria
	 * selects every row.
	 */
	private static List<Long> errorLogs(Criteria criteria) throws Exception {
		SelectQuery q = new SelectQueryImpl(Table.getTable("ErrorLog"));
		q.addSelectColumn(col("ErrorLog", "*"));
		q.setCriteria(criteria);
		q.addSortColumn(new SortColumn(col("ErrorLog", "ERRORLOGID"), true));
		return ids(DAU.get(q), "ErrorLog", "ERRORLOGID");
	}

	@Test
	void comparatorsWithAndWithoutNullAgreeInSqlAndInADataObject() throws Exception {
		Column type = col("ErrorLog", "TYPE");
		Column time = col("ErrorLog", "OCCURREDTIME");
		// Traced on the seed: 'Info' with 0 matches only log 1, while the false flag also takes
		// 'info', giving 1 and 4. The NULL row 3 is matched only by comparing to null and falls
		// out of both 'Info' with 1 and the negated 'Error'. The combined case keeps Error (2) or
		// times 30 and 40 (3, 4), then drops 3 for its NULL type, leaving 2 and 4.
		Map<Criteria, List<Long>> cases = Map.ofEntries(
				Map.entry(new Criteria(type, "Info", 0), List.of(1L)),
				Map.entry(new Criteria(type, "info", 0, false), List.of(1L, 4L)),
				Map.entry(new Criteria(type, null, 0), List.of(3L)),
				Map.entry(new Criteria(type, "Info", 1), List.of(2L, 4L)),
				Map.entry(new Criteria(type, null, 1), List.of(1L, 2L, 4L)),
				Map.entry(new Criteria(time, 20L, 4), List.of(2L, 3L, 4L)),
				Map.entry(new Criteria(time, 20L, 5), List.of(3L, 4L)),
				Map.entry(new Criteria(time, 20L, 6), List.of(1L, 2L)),
				Map.entry(new Criteria(time, 20L, 7), List.of(1L)),
				Map.entry(new Criteria(type, new String[] { "Info", "Error" }, 8), List.of(1L, 2L)),
				Map.entry(new Criteria(type, List.of("Info", "Error"), 9), List.of(4L)),
				Map.entry(new Criteria(type, "Error", 0).or(new Criteria(time, 30L, 4)).and(new Criteria(type, null, 1)), List.of(2L, 4L)),
				Map.entry(new Criteria(type, "Error", 0).negate(), List.of(1L, 4L)));
		// All four rows are loaded once, and each criteria is then applied to them in memory as
		// well as in SQL.
		DataObject all = DAU.get("ErrorLog", null);
		for (Map.Entry<Criteria, List<Long>> e : cases.entrySet()) {
			assertEquals(e.getValue(), errorLogs(e.getKey()), "SQL " + e.getKey());
			List<Long> inMemory = new ArrayList<>();
			all.getRows("ErrorLog", e.getKey()).forEachRemaining(r -> inMemory.add(r.getLong("ERRORLOGID")));
			// Sorted so the comparison does not depend on the order the DataObject yields rows in.
			inMemory.sort(null);
			assertEquals(e.getValue(), inMemory, "DataObject " + e.getKey());
		}
	}

	@Test
	void inAndNotInWithASubQuery() throws Exception {
		SelectQuery sub = new SelectQueryImpl(Table.getTable("ErrorLogAttachments"));
		sub.addSelectColumn(col("ErrorLogAttachments", "ERRORLOGID"));
		// The derived column selects the link table's ERRORLOGID values 1, 1 and 2; the duplicate
		// still yields log 1 only once.
		Column withAttachments = new DerivedColumn("ERRORLOGID", sub);
		assertEquals(List.of(1L, 2L), errorLogs(new Criteria(col("ErrorLog", "ERRORLOGID"), withAttachments, 8)));
		assertEquals(List.of(3L, 4L), errorLogs(new Criteria(col("ErrorLog", "ERRORLOGID"), withAttachments, 9)));
	}

	@Test
	void leftAndInnerJoinsWithAliasesGroupRowsByAlias() throws Exception {
		SelectQuery q = new SelectQueryImpl(Table.getTable("ErrorLog"));
		// Both joins are left joins under the aliases Link and File, so logs 3 and 4 with no links
		// still come back, and rows are filed in the DataObject under the alias names.
		q.addJoin(new Join("ErrorLog", "ErrorLogAttachments", new String[] { "ERRORLOGID" }, new String[] { "ERRORLOGID" },
				"ErrorLog", "Link", Join.LEFT_JOIN));
		q.addJoin(new Join("ErrorLogAttachments", "Attachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" },
				"Link", "File", Join.LEFT_JOIN));
		q.addSelectColumn(col("ErrorLog", "*"));
		q.addSelectColumn(col("Link", "*"));
		q.addSelectColumn(col("File", "*"));
		DataObject d = DAU.get(q);
		assertEquals(4, d.size("ErrorLog"));
		// File holds 11, 12 and 13 once each.
		assertEquals(3, d.size("File"));
		Row first = d.getRow("ErrorLog", new Criteria(col("ErrorLog", "ERRORLOGID"), 1L, 0));
		List<Long> links = new ArrayList<>();
		// Link rows are fetched through their parent log row, so only log 1's links 11 and 12 come
		// back.
		d.getRows("Link", first).forEachRemaining(r -> links.add(r.getLong("ATTACHMENTID")));
		assertEquals(List.of(11L, 12L), links);

		SelectQuery inner = new SelectQueryImpl(Table.getTable("ErrorLog"));
		inner.addJoin(new Join("ErrorLog", "ErrorLogAttachments", new String[] { "ERRORLOGID" }, new String[] { "ERRORLOGID" }, Join.INNER_JOIN));
		inner.addSelectColumn(col("ErrorLog", "ERRORLOGID"));
		inner.setCriteria(new Criteria(col("ErrorLogAttachments", "ATTACHMENTID"), 13L, 0));
		assertEquals(List.of(2L), ids(DAU.get(inner), "ErrorLog", "ERRORLOGID"));
		// A get by table name with a criteria on ErrorLogAttachments yields the same log 2 as the
		// explicit inner join.
		assertEquals(List.of(2L), ids(DAU.get("ErrorLog", new Criteria(col("ErrorLogAttachments", "ATTACHMENTID"), 13L, 0)), "ErrorLog", "ERRORLOGID"));
	}

	@Test
	void sortAndRange() throws Exception {
		SelectQuery q = new SelectQueryImpl(Table.getTable("ErrorLog"));
		q.addSelectColumn(col("ErrorLog", "*"));
		// Descending time orders the logs 4, 3, 2, 1; Range(2, 2) gives 3 and 2, the second and
		// third of them, and Range(0, 1) gives the first, 4.
		q.addSortColumn(new SortColumn(col("ErrorLog", "OCCURREDTIME"), false));
		q.setRange(new Range(2, 2));
		assertEquals(List.of(3L, 2L), ids(DAU.get(q), "ErrorLog", "ERRORLOGID"));
		q.setRange(new Range(0, 1));
		assertEquals(List.of(4L), ids(DAU.get(q), "ErrorLog", "ERRORLOGID"));
	}

	@Test
	void groupByWithAnAggregateAndHaving() throws Exception {
		SelectQuery q = new SelectQueryImpl(Table.getTable("ErrorLogAttachments"));
		q.addSelectColumn(col("ErrorLogAttachments", "ERRORLOGID"));
		// The count is renamed to ATTACHMENTID so the DataObject row holds it under that column.
		Column count = col("ErrorLogAttachments", "ATTACHMENTID").count();
		count.setColumnName("ATTACHMENTID");
		q.addSelectColumn(count);
		List<Column> by = List.of(col("ErrorLogAttachments", "ERRORLOGID"));
		// Log 1 has two links and log 2 one; the having criteria with 2 and 4 keeps only log 1,
		// whose count reads back as 2.
		q.setGroupByClause(new GroupByClause(by, new Criteria(col("ErrorLogAttachments", "ATTACHMENTID").count(), 2, 4)));
		DataObject d = DAU.get(q);
		assertEquals(List.of(1L), ids(d, "ErrorLogAttachments", "ERRORLOGID"));
		assertEquals(2L, d.getFirstRow("ErrorLogAttachments").getLong("ATTACHMENTID"));
	}

	@Test
	void parentAndChildAddedTogetherShareTheGeneratedKey() throws Exception {
		DataObject d = DAU.constructDataObject();
		Row child = new Row("ErrorLogAttachments");
		Row log = new Row("ErrorLog");
		log.set("TYPE", "Info");
		log.set("OCCURREDTIME", 50L);
		// The child takes the key value the new log row holds before any write and is added ahead
		// of its parent. After the update both rows hold the same key, so the update has to insert
		// the log before the link and give the link the log's key.
		child.set("ERRORLOGID", log.get("ERRORLOGID"));
		child.set("ATTACHMENTID", 13L);
		d.addRow(child);
		d.addRow(log);
		DAU.update(d);
		Long id = log.getLong("ERRORLOGID");
		assertEquals(id, child.getLong("ERRORLOGID"));
		assertEquals(List.of(13L), ids(DAU.get("ErrorLogAttachments", new Criteria(col("ErrorLogAttachments", "ERRORLOGID"), id, 0)),
				"ErrorLogAttachments", "ATTACHMENTID"));
	}

	@Test
	void updateAndDeleteByCriteriaAndByDataObject() throws Exception {
		// Only log 3 has a NULL type, so the update reports one row changed.
		UpdateQueryImpl uq = new UpdateQueryImpl("ErrorLog");
		uq.setUpdateColumn("TYPE", "Warning");
		uq.setCriteria(new Criteria(col("ErrorLog", "TYPE"), null, 0));
		assertEquals(1, RelationalAPI.getInstance().update(uq));
		assertEquals(List.of(3L), errorLogs(new Criteria(col("ErrorLog", "TYPE"), "Warning", 0)));

		// Logs 3 and 4 are loaded, then edited and deleted in memory only; nothing reaches the
		// table until the DataObject is passed to update, which writes the edit and the delete
		// together.
		DataObject d = DAU.get("ErrorLog", new Criteria(col("ErrorLog", "ERRORLOGID"), new Long[] { 3L, 4L }, 8));
		d.getRow("ErrorLog", new Criteria(col("ErrorLog", "ERRORLOGID"), 3L, 0)).set("TYPE", "Error");
		d.deleteRows("ErrorLog", new Criteria(col("ErrorLog", "ERRORLOGID"), 4L, 0));
		assertFalse(d.getOperations().isEmpty());
		DAU.update(d);
		assertEquals(List.of(2L, 3L), errorLogs(new Criteria(col("ErrorLog", "TYPE"), "Error", 0)));
		assertEquals(List.of(1L, 2L, 3L), errorLogs(null));

		// The table comes from the criteria's column; log 1's two links go, leaving log 2's.
		assertEquals(2, DAU.delete(new Criteria(col("ErrorLogAttachments", "ERRORLOGID"), 1L, 0)));
		assertEquals(List.of(2L), ids(DAU.get("ErrorLogAttachments", null), "ErrorLogAttachments", "ERRORLOGID"));
	}

	@Test
	void rollbackUndoesTheTransactionAndAFailedUpdateWritesNothing() throws Exception {
		// Work between begin and rollback is visible inside the transaction, and the rollback
		// undoes it, bringing back log 1's two links.
		TransactionManager tm = ResourcesUtil.getInstance().getUserTransaction();
		tm.begin();
		DAU.delete(new Criteria(col("ErrorLogAttachments", "ERRORLOGID"), 1L, 0));
		assertEquals(List.of(2L), ids(DAU.get("ErrorLogAttachments", null), "ErrorLogAttachments", "ERRORLOGID"));
		tm.rollback();
		assertEquals(List.of(1L, 1L, 2L), ids(DAU.get("ErrorLogAttachments", null), "ErrorLogAttachments", "ERRORLOGID"));

		DataObject d = DAU.constructDataObject();
		Row log = new Row("ErrorLog");
		log.set("OCCURREDTIME", 60L);
		// Attachment 99 has no row, so the link fails, and the log at time 60 from the same
		// DataObject is not left behind either, as the null first row shows.
		Row orphan = new Row("ErrorLogAttachments");
		orphan.set("ERRORLOGID", log.get("ERRORLOGID"));
		orphan.set("ATTACHMENTID", 99L);
		d.addRow(log);
		d.addRow(orphan);
		assertThrows(DataAccessException.class, () -> DAU.update(d));
		assertNull(DAU.get("ErrorLog", new Criteria(col("ErrorLog", "OCCURREDTIME"), 60L, 0)).getFirstRow("ErrorLog"));
	}
}
