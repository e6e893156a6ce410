/*
 * Runs the error-log cleanup task over six log rows of different types and ages, two of them with
 * attachments, and one attachment file on disk. Before each test the config holds a general limit
 * of 30 days, 90 retain days for errors and a batch size of 1000. Tests change these through
 * setting() before run(). ids() reads rows back through the persistence API, sorted by id, so the
 * checks compare ordered lists.
 */
package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.TestDatabase;

class ErrorlogCleanupScheduleTaskTest {

	/**
	 * The number of milliseconds in one day.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * The file behind attachment 11. It must vanish when that attachment row is deleted.
	 */
	private File file;

	@BeforeEach
	void rows() throws Exception {
		long now = System.currentTimeMillis();
		// Row 1 is Info at 40 days, row 2 has no type at 40 days, row 3 is Info at 10 days, row 4
		// is Error at 40 days, row 5 is Error at 100 days and row 6 is Warning at 29 days.
		// Attachment 11 belongs to row 1 and attachment 13 to row 3.
		TestDatabase.sql("DELETE FROM \"ErrorLogAttachments\"", "DELETE FROM \"ErrorLog\"", "DELETE FROM \"Attachment\"",
				"DELETE FROM \"GlobalConfig\" WHERE \"CATEGORY\" LIKE '%CLEANUP_TASK'",
				"INSERT INTO \"GlobalConfig\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\") VALUES ('CLEANUP_TASK', 'CLEANUP_ERROR_LOG_LIMIT', '30'), "
						+ "('ERRORLOG_CLEANUP_TASK', 'ERROR_RETAIN_DAYS', '90'), ('ERRORLOG_CLEANUP_TASK', 'BATCH_SIZE', '1000')",
				"INSERT INTO \"ErrorLog\" (\"ERRORLOGID\", \"TYPE\", \"OCCURREDTIME\") VALUES (1, 'Info', " + (now - 40 * DAY) + "), (2, NULL, " + (now - 40 * DAY) + "), "
						+ "(3, 'Info', " + (now - 10 * DAY) + "), (4, 'Error', " + (now - 40 * DAY) + "), (5, 'Error', "
						+ (now - 100 * DAY) + "), (6, 'Warning', " + (now - 29 * DAY) + ")",
				"INSERT INTO \"Attachment\" VALUES (11, 'old.txt', 'att/old.txt'), (13, 'new.txt', 'att/new.txt')",
				"INSERT INTO \"ErrorLogAttachments\" VALUES (1, 11), (3, 13)");
		// Only old.txt is written to disk. new.txt has no file.
		file = new File(AttachmentUtil.getInstance().getAbsolutePath("att/old.txt"));
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "log");
	}

	private static void setting(String parameter, String value) throws Exception {
		// This matches on the parameter name alone, across categories, which works because the
		// three names here are distinct.
		TestDatabase.sql("UPDATE \"GlobalConfig\" SET \"PARAMVALUE\" = '" + value + "' WHERE \"PARAMETER\" = '" + parameter + "'");
	}

	/**
	 * Selects every column of the table, sorted ascending by the given column, and collects that
	 * column as longs.
	 */
	private static List<Long> ids(String table, String column) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.addSortColumn(new SortColumn(Column.getColumn(table, column), true));
		DataObject d = DataAccessUtil.getInstance().get(query);
		List<Long> ids = new ArrayList<>();
		for (Iterator<Row> it = d.getRows(table); it.hasNext();) {
			ids.add(it.next().getLong(column));
		}
		return ids;
	}

	private static void run() throws Exception {
		new ErrorlogCleanupScheduleTask().executeTask(new TaskContext(null));
	}

	@Test
	void deletesOldRowsAndTheirAttachmentsInBatches() throws Exception {
		setting("BATCH_SIZE", "1");
		run();
		// Non-errors older than 30 days (rows 1 and 2) are removed, and errors older than 90 days
		// (row 5) are removed. Row 4, an error at 40 days, is kept. A batch size of 1 still
		// removes all three, one per batch.
		assertEquals(List.of(3L, 4L, 6L), ids("ErrorLog", "ERRORLOGID"));
		// Attachment 11, which belonged to row 1, is deleted. Attachment 13 stays with row 3.
		assertEquals(List.of(13L), ids("Attachment", "ATTACHMENTID"));
		assertEquals(List.of(3L), ids("ErrorLogAttachments", "ERRORLOGID"));
		assertFalse(file.exists());
	}

	@Test
	void aNegativeLimitLeavesAllRows() throws Exception {
		// A limit of -1 turns the cleanup off, so all rows and the file stay.
		setting("CLEANUP_ERROR_LOG_LIMIT", "-1");
		run();
		assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L), ids("ErrorLog", "ERRORLOGID"));
		assertTrue(file.exists());
	}

	@Test
	void batchSizeZeroDeletesAtOnceAndNegativeRetainDaysKeepsErrors() throws Exception {
		setting("BATCH_SIZE", "0");
		setting("ERROR_RETAIN_DAYS", "-1");
		run();
		// With retain days at -1, both errors stay, including row 5 at 100 days. Only rows 1 and 2
		// go.
		assertEquals(List.of(3L, 4L, 5L, 6L), ids("ErrorLog", "ERRORLOGID"));
		assertEquals(List.of(13L), ids("Attachment", "ATTACHMENTID"));
	}
}
