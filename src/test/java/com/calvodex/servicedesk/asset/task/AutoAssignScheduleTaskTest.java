/*
 * Seeds six resources, one associated resource and their audit rows with ages relative to now. It
 * then runs the auto-assign task under three combinations of the on/off switch and the delete
 * flag. settings() writes the config category that @BeforeEach cleared, always with a 90-day
 * limit, and runs the task once. states() reads back each resource as "name=state" in id order, so
 * the expected lists follow ids 311 to 316.
 */
package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.TestDatabase;

/** IT assets audited last too long ago move to Disposed, or with delete on, go with their CI. */
class AutoAssignScheduleTaskTest {

	/**
	 * The number of milliseconds in one day, used to date each audit some days before now.
	 */
	private static final long DAY = 86_400_000L;

	@BeforeEach
	void assets() throws Exception {
		long now = System.currentTimeMillis();
		// This waits for any pending booking mail tasks, then empties the asset tables so the
		// fixed ids below can be inserted again.
		TestDatabase.clearAssets();
		// WS-OLD's last good audit is 100 days old. WS-NEW's is 1 day old. WS-FAILED has only
		// failed audits, the latest 95 days old. CHAIR's definition belongs to type 103 rather
		// than 1. MONITOR has no audit and is associated with WS-OLD. WS-NONE has one failed
		// audit, 5 days old.
		sql("DELETE FROM \"GlobalConfig\" WHERE \"CATEGORY\" = 'AUTO_ASSIGN_TO_STATE'",
				"INSERT INTO \"ComponentType\" VALUES (103, 'Chair', TRUE, 1, 2, NULL)",
				"INSERT INTO \"ComponentDefinition\" VALUES (211, 'Optiplex', 1), (212, 'Office chair', 103)",
				"INSERT INTO \"CI\" (\"CIID\", \"CINAME\") VALUES (401, 'WS-OLD'), (402, 'WS-FAILED')",
				"INSERT INTO \"Resources\" (\"RESOURCEID\", \"RESOURCENAME\", \"COMPONENTID\", \"RESOURCESTATEID\", \"CIID\") VALUES "
						+ "(311, 'WS-OLD', 211, 1, 401), (312, 'WS-NEW', 211, 1, NULL), (313, 'WS-FAILED', 211, 1, 402), (314, 'CHAIR', 212, 1, NULL), "
						+ "(315, 'MONITOR', 211, 1, NULL), (316, 'WS-NONE', 211, 1, NULL)",
				"INSERT INTO \"ResourceAssociation\" (\"RESOURCEID\", \"ASSOCIATEDRESOURCEID\") VALUES (311, 315)",
				"INSERT INTO \"AuditHistory\" (\"AUDITID\", \"WORKSTATIONID\", \"AUDITTIME\", \"AUDITSTATUS\") VALUES (501, 311, " + (now - 100 * DAY) + ", 'SUCCESS'), (502, 312, " + (now - DAY) + ", 'SUCCESS'), "
						+ "(503, 313, " + (now - 100 * DAY) + ", 'FAILED'), (504, 313, " + (now - 95 * DAY) + ", 'FAILED'), (505, 314, "
						+ (now - 100 * DAY) + ", 'SUCCESS'), (506, 316, " + (now - 5 * DAY) + ", 'FAILED')",
				"INSERT INTO \"LastAuditInfo\" VALUES (311, 501, 501), (312, 502, 502), (313, 504, NULL), (314, 505, 505), (316, 506, NULL)");
	}

	private static void settings(String onOff, String delete) throws Exception {
		// NUMBER_OF_DAYS is fixed at 90. That makes the 100-day and 95-day audits old and the
		// 1-day and 5-day ones recent.
		sql("INSERT INTO \"GlobalConfig\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\") VALUES ('AUTO_ASSIGN_TO_STATE', 'AUTO_ASSIGN_TO_STATE', '" + onOff
				+ "'), ('AUTO_ASSIGN_TO_STATE', 'IS_DELETE_ENABLED', '" + delete + "'), ('AUTO_ASSIGN_TO_STATE', 'NUMBER_OF_DAYS', '90')");
		new AutoAssignScheduleTask().executeTask(new TaskContext(null));
	}

	private static List<String> states() throws Exception {
		// The join with ResourceState shows each state by its display name rather than its id.
		return column("SELECT \"RESOURCENAME\" || '=' || \"DISPLAYSTATE\" FROM \"Resources\" JOIN \"ResourceState\" USING (\"RESOURCESTATEID\") "
				+ "ORDER BY \"RESOURCEID\"");
	}

	@Test
	void disposesItAssetsWhoseLastGoodAuditOrOnlyFailedAuditsAreOld() throws Exception {
		settings("true", "false");
		// Only the two type-1 resources whose latest audit is over 90 days old are disposed. CHAIR
		// is just as old but keeps In Use.
		assertEquals(List.of("WS-OLD=Disposed", "WS-NEW=In Use", "WS-FAILED=Disposed", "CHAIR=In Use", "MONITOR=In Use", "WS-NONE=In Use"), states());
		// WS-FAILED's single history row moves it from state 1 to state 5, the Disposed state that
		// states() shows.
		assertEquals(List.of("313:1>5"), column("SELECT \"RESOURCEID\" || ':' || \"PREVRESOURCESTATEID\" || '>' || \"RESOURCESTATEID\" "
				+ "FROM \"ResourceStateHistory\" WHERE \"RESOURCEID\" = 313"));
		// The start and end log entries carry an empty submodule. They are read newest first, so
		// "ends" comes first.
		assertEquals(List.of("Auto Assign Schedule ends", "Auto Assign Schedule starts"),
				column("SELECT \"MESSAGE\" FROM \"SystemLog\" WHERE \"SUBMODULE\" = '' ORDER BY \"LOGID\" DESC LIMIT 2"));
	}

	@Test
	void withDeleteOnRemovesTheAssetsWithTheirCisAndStoresTheirAssociatedResources() throws Exception {
		settings("true", "true");
		// WS-OLD and WS-FAILED are deleted instead of disposed. MONITOR, which is associated with
		// WS-OLD, moves to In Store.
		assertEquals(List.of("WS-NEW=In Use", "CHAIR=In Use", "MONITOR=In Store", "WS-NONE=In Use"), states());
		// CIs 401 and 402 go along with the two deleted resources.
		assertEquals(List.of(), column("SELECT \"CIID\" FROM \"CI\""));
	}

	@Test
	void offLeavesEveryAsset() throws Exception {
		// With the switch off, the delete flag has no effect and all six resources stay.
		settings("false", "true");
		assertEquals(6, states().size());
		assertEquals(List.of("WS-OLD=In Use"), states().subList(0, 1));
	}
}
