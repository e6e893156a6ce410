/*
 * Seeds five resources, four of them with two open state-history rows and one with a single row.
 * It runs the migration task once and checks each resource's remaining open row, the state of two
 * resources, and the flag the task leaves behind. open() lists each history row with no end time
 * as "previous>current".
 */
package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.TestDatabase;

/** Resources left with two open state-history rows keep one, or move to the state their owner calls for. */
class MigrateStateHistoryTaskTest {

	private static List<String> open(long resourceId) throws Exception {
		return column("SELECT \"PREVRESOURCESTATEID\" || '>' || \"RESOURCESTATEID\" FROM \"ResourceStateHistory\" WHERE \"ENDTIME\" IS NULL AND "
				+ "\"RESOURCEID\" = " + resourceId);
	}

	@Test
	void repairsEachResourceWithTwoOpenRows() throws Exception {
		TestDatabase.clearAssets();
		// Deleting the flag first means the row checked at the end is the one this run writes.
		sql("DELETE FROM \"GlobalConfig\" WHERE \"PARAMETER\" = 'isMigrateStateHistoryData'", "INSERT INTO \"ComponentDefinition\" VALUES (211, 'Optiplex', 1)",
				"INSERT INTO \"Resources\" (\"RESOURCEID\", \"RESOURCENAME\", \"COMPONENTID\", \"RESOURCESTATEID\") VALUES "
						+ "(321, 'DUPLICATE', 211, 1), (322, 'NO-OWNER', 211, 1), (323, 'OWNED', 211, 2), (324, 'OTHER', 211, 3), (325, 'ONE', 211, 2)",
				"INSERT INTO \"ResourceOwner\" VALUES (321, 1), (323, 1)",
				"INSERT INTO \"ResourceStateHistory\" (\"RESOURCEID\", \"RESOURCESTATEID\", \"PREVRESOURCESTATEID\", \"STARTTIME\") VALUES "
						+ "(321, 1, 2, 1), (321, 1, 2, 2), (322, 1, 2, 1), (322, 1, 3, 2), (323, 2, 1, 1), (323, 2, NULL, 2), "
						+ "(324, 3, 1, 1), (324, 3, 2, 2), (325, 2, 1, 1)");
		new MigrateStateHistoryTask().executeTask(new TaskContext(null));
		// The duplicate pair collapses to one row.
		assertEquals(List.of("2>1"), open(321));
		// Without an owner, 322 ends on 1>2 and its state becomes 2.
		assertEquals(List.of("1>2"), open(322));
		// With an owner, 323 ends on 2>1 and its state becomes 1.
		assertEquals(List.of("2>1"), open(323));
		assertEquals(1, open(324).size());
		assertEquals(List.of("1>2"), open(325));
		assertEquals(List.of("NO-OWNER=2", "OWNED=1"), column("SELECT \"RESOURCENAME\" || '=' || \"RESOURCESTATEID\" FROM \"Resources\" "
				+ "WHERE \"RESOURCEID\" IN (322, 323) ORDER BY 1"));
		assertEquals(List.of("true"), column("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"PARAMETER\" = 'isMigrateStateHistoryData'"));
	}
}
