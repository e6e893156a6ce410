/*
 * Seeds two custom modules with records trashed at various ages, runs the cleanup task once, and
 * checks that only records trashed more than 30 days ago are gone.
 */
package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.TaskContext;

/** Records of custom modules trashed more than 30 days ago are deleted, module by module; newer ones stay. */
class CustomModuleCleanUpTaskTest {

	@Test
	void deletesRecordsTrashedMoreThanThirtyDaysAgo() throws Exception {
		long day = 86_400_000L;
		long now = System.currentTimeMillis();
		// 711 was trashed 31 days ago and 721 40 days ago, so both are deleted. 712 was trashed
		// just now and 722 29 days ago, so both stay. 713 has no deleted time and stays too.
		sql("DELETE FROM \"CustomModuleInstance\"", "DELETE FROM \"UDFField\"", "DELETE FROM \"EntityDefinition\"",
				"INSERT INTO \"EntityDefinition\" (\"ENTITY_ID\", \"NAME\", \"API_PLURAL_NAME\", \"ENTITY_TYPE\", \"STATUSID\") VALUES "
						+ "(71, 'cm_parts', 'cm_parts', 'CONFIGURATION', 2), (72, 'cm_tools', 'cm_tools', 'CONFIGURATION', 2)",
				"INSERT INTO \"CustomModuleInstance\" (\"INSTANCE_ID\", \"ENTITY_ID\", \"DELETED_TIME\") VALUES "
						+ "(711, 71, " + (now - 31 * day) + "), (712, 71, " + now + "), (713, 71, NULL), (721, 72, " + (now - 40 * day) + "), "
						+ "(722, 72, " + (now - 29 * day) + ")");
		new CustomModuleCleanUpTask().executeTask(new TaskContext(null));
		// The ids come back as strings, sorted by the first column.
		assertEquals(List.of("712", "713", "722"), column("SELECT \"INSTANCE_ID\" FROM \"CustomModuleInstance\" ORDER BY 1"));
	}
}
