/*
 * Tests software metering. Agent XML is stored per installation and user, the calculation task or
 * utility classifies usage over a window using rules of run count and run time, and the API and
 * suite tab show the results. Setup gives workstation 301 four installations, 501 to 504 of
 * software 401 to 404, where Office (403) is a suite containing Word (404). It also gives two
 * accounts, 601 (SID -1) and 602 (SID -2). The calculation flag isFullUsageCalcNeeded is static
 * and is set before each full run.
 */
package com.calvodex.servicedesk.software.util;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.TestDatabase;
import com.calvodex.servicedesk.software.metering.SoftwareMeteringCalculationTask;

/** Software metering: an agent's data stored, the usage classified, and what the API shows of it. */
class SoftwareMeteringUtilTest {

	/**
	 * One day in milliseconds, matching the StartTime and LastUsed attributes built by use.
	 */
	private static final long DAY = 86_400_000L;

	@BeforeEach
	void workstationWithSoftware() throws Exception {
		TestDatabase.clearAssets();
		sql("DELETE FROM \"SoftwareList\"", "DELETE FROM \"SWMeteringConfiguration\" WHERE \"CONFIGID\" <> 1",
				"INSERT INTO \"ComponentDefinition\" VALUES (201, 'Optiplex', 1)",
				"INSERT INTO \"Resources\" (\"RESOURCEID\", \"RESOURCENAME\", \"COMPONENTID\") VALUES (301, 'WS-1', 201)",
				"INSERT INTO \"SystemInfo\" (\"WORKSTATIONID\", \"WORKSTATIONNAME\") VALUES (301, 'WS-1')",
				"INSERT INTO \"SoftwareList\" VALUES (401, 'Notepad'), (402, 'Paint'), (403, 'Office'), (404, 'Word')",
				"INSERT INTO \"SuiteSoftwares\" VALUES (403, 404)",
				"INSERT INTO \"SoftwareInfo\" VALUES (501, 301, 401), (502, 301, 402), (503, 301, 403), (504, 301, 404)",
				"INSERT INTO \"UsersAccountInfo\" VALUES (601, 301, 'S-1-5-21-1', 'alice'), (602, 301, 'S-1-5-21-2', 'bob')");
	}

	/**
	 * Wraps the elements in the Inventory and MeterSoftware envelope that
	 * handleSoftwareMeteringData reads.
	 */
	private static Document xml(String meterSoftware) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(("<Inventory><MeterSoftware>" + meterSoftware + "</MeterSoftware></Inventory>").getBytes(StandardCharsets.UTF_8)));
	}

	/** A program's use by a user: started 30 days ago, last used now. */
	private static String use(String sid, long runCount, long runTime) {
		// RunTime is in seconds: 20 * 3600 below is shown as "20 hours".
		long now = System.currentTimeMillis();
		return "<MeterUser SID=\"" + sid + "\" StartTime=\"" + (now - 30 * DAY) + "\" LastUsed=\"" + now + "\" RunCount=\"" + runCount + "\" RunTime=\"" + runTime + "\"/>";
	}

	@Test
	void anAgentsDataIsStoredOneRowASoftwareAndUser() throws Exception {
		// The lowercase "notepad" still maps to installation 501, and the row for the unknown SID
		// is dropped.
		SoftwareMeteringUtil.getInstance().handleSoftwareMeteringData(xml("<MeterSoftware Name=\"notepad\">" + use("S-1-5-21-1", 3, 60) + use("S-1-5-21-2", 1, 30)
				+ use("S-unknown", 9, 9) + "</MeterSoftware><MeterSoftware Name=\"Paint\">" + use("S-1-5-21-1", 2, 20) + "</MeterSoftware>"), 301L);
		// A second report for the same installation and user replaces run count 2 with 5 instead
		// of adding to it, so one row per pair remains.
		SoftwareMeteringUtil.getInstance().handleSoftwareMeteringData(xml("<MeterSoftware Name=\"Paint\">" + use("S-1-5-21-1", 5, 50) + "</MeterSoftware>"), 301L);
		assertEquals(List.of("501 601 3", "501 602 1", "502 601 5"),
				column("SELECT CONCAT(\"SOFTWAREINFOID\", ' ', \"USERID\", ' ', \"RUNCOUNT\") FROM \"SWMeteringData\" ORDER BY 1"));
	}

	@Test
	void theTaskClassifiesEachInstallationAndItsSuiteAndTheListShowsTheRunTime() throws Exception {
		// a 30-day use counts three times over the 90-day window: the default rule (OR, 1-10 hours, 5-50 runs) then decides
		SoftwareMeteringUtil.getInstance().handleSoftwareMeteringData(xml("<MeterSoftware Name=\"Notepad\">" + use("S-1-5-21-1", 30, 20 * 3600)
				+ "</MeterSoftware><MeterSoftware Name=\"Paint\">" + use("S-1-5-21-1", 1, 600) + "</MeterSoftware><MeterSoftware Name=\"Word\">"
				+ use("S-1-5-21-2", 4, 2 * 3600) + "</MeterSoftware>"), 301L);
		// The flag is static, so it is set right before the task to force a full recalculation.
		SoftwareMeteringCalculatorUtil.isFullUsageCalcNeeded = true;
		new SoftwareMeteringCalculationTask().executeTask(new TaskContext(null));
		// Tripled for the window, Notepad has 90 runs and 60 hours, above both maxima, so it is
		// Frequently. Paint has 3 runs and 30 minutes, below both minima, so it is Rarely. Word
		// has 12 runs, within 5 to 50, so it is Occasionally, and suite Office 503 takes Word's
		// values. The stored totals stay untripled, and hour values end with a space.
		assertEquals(List.of("501 Frequently 30 20 hours ", "502 Rarely 1 10 minutes", "503 Occasionally 4 2 hours ", "504 Occasionally 4 2 hours "),
				column("SELECT CONCAT(u.\"SOFTWAREINFOID\", ' ', t.\"TYPENAME\", ' ', u.\"OVERALLRUNCOUNT\", ' ', u.\"OVERALLRUNTIME\") FROM \"SWUsageInfo\" u "
						+ "JOIN \"SWUsageTypes\" t ON t.\"TYPEID\" = u.\"SOFTWAREUSAGETYPEID\" ORDER BY 1"));
		// The API row for Notepad names the user alice and the same run-time text as the usage
		// table.
		JSONArray data = admin("GET", "/workstations/301/metering_data", null).json.getJSONArray("metering_data");
		assertEquals("Notepad alice 20 hours ", data.getJSONObject(0).getString("software") + " " + data.getJSONObject(0).getString("user") + " "
				+ data.getJSONObject(0).getString("run_time"));
		// The suite tab for Office lists its component Word with Word's count and time.
		assertEquals("[{\"run_time\":\"2 hours \",\"component_sw\":\"Word\",\"run_count\":4}]",
				SoftwareMeteringUtil.getInstance().getUsageDetailsForSuiteInstallationTab(503L, 301L).toString());
	}

	@Test
	void theClassifierTakesBothBoundsWithAndAndEitherWithOr() {
		SoftwareUsageTypesUtil util = SoftwareUsageTypesUtil.getInstance();
		// bounds: 5 to 50 runs, 1 to 10 hours
		assertEquals("Frequently", util.softwareUsageClassifier(60L, 5L, 50L, 11 * 3600L, 1L, 10L, "AND"));
		// With AND, 60 runs and 11 hours are both above the maxima, so the result is Frequently.
		// 60 runs with half an hour stays Rarely because the time is below its minimum.
		assertEquals("Rarely", util.softwareUsageClassifier(60L, 5L, 50L, 1800L, 1L, 10L, "AND"));
		assertEquals("Occasionally", util.softwareUsageClassifier(20L, 5L, 50L, 11 * 3600L, 1L, 10L, "AND"));
		// With OR, a single bound is enough: 60 runs alone makes it Frequently despite only half
		// an hour.
		assertEquals("Frequently", util.softwareUsageClassifier(60L, 5L, 50L, 1800L, 1L, 10L, "OR"));
		assertEquals("Rarely", util.softwareUsageClassifier(2L, 5L, 50L, 1800L, 1L, 10L, "OR"));
		// One hour equals the time minimum and still counts as Rarely with only 2 runs, so
		// reaching a minimum is not enough.
		assertEquals("Rarely", util.softwareUsageClassifier(2L, 5L, 50L, 3600L, 1L, 10L, "OR"));
		assertEquals("Occasionally", util.softwareUsageClassifier(20L, 5L, 50L, 1800L, 1L, 10L, "OR"));
		// An operator other than AND or OR gives no class.
		assertEquals(null, util.softwareUsageClassifier(20L, 5L, 50L, 1800L, 1L, 10L, "XOR"));
	}

	@Test
	void rulesKeepTheirBoundsInOrder() throws Exception {
		// A minimum run time above its maximum is rejected.
		assertEquals(400, admin("POST", "/software_metering_rules", "{\"software_metering_rule\":{\"name\":\"Bad\",\"operator\":\"AND\",\"min_run_time\":5,"
				+ "\"max_run_time\":2,\"min_run_count\":1,\"max_run_count\":3}}").status);
		// AND with only the time bounds is rejected because AND needs both pairs. OR accepts a
		// single pair, as the next call shows.
		assertEquals(400, admin("POST", "/software_metering_rules", "{\"software_metering_rule\":{\"name\":\"Half\",\"operator\":\"AND\",\"min_run_time\":1,"
				+ "\"max_run_time\":2}}").status);
		assertEquals(200, admin("POST", "/software_metering_rules", "{\"software_metering_rule\":{\"name\":\"Time only\",\"operator\":\"OR\",\"min_run_time\":1,"
				+ "\"max_run_time\":2}}").status);
		JSONArray rules = admin("GET", "/software_metering_rules", null).json.getJSONArray("software_metering_rules");
		// Only the first listed rule is prominent.
		assertEquals("true false", rules.getJSONObject(0).optBoolean("prominent") + " " + rules.getJSONObject(1).optBoolean("prominent"));
	}

	@Test
	void staleRowsGoAndALaterRunTakesOnlyWorkstationsAuditedSince() throws Exception {
		// A second workstation, 302, with one Notepad installation, 505, and user carol.
		sql("INSERT INTO \"Resources\" (\"RESOURCEID\", \"RESOURCENAME\", \"COMPONENTID\") VALUES (302, 'WS-2', 201)",
				"INSERT INTO \"SystemInfo\" (\"WORKSTATIONID\") VALUES (302)", "INSERT INTO \"SoftwareInfo\" VALUES (505, 302, 401)",
				"INSERT INTO \"UsersAccountInfo\" VALUES (603, 302, 'S-1-5-21-3', 'carol')");
		String heavy = "<MeterSoftware Name=\"Notepad\">" + use("S-1-5-21-1", 30, 60) + use("S-1-5-21-2", 30, 60) + use("S-1-5-21-3", 30, 60) + "</MeterSoftware>";
		SoftwareMeteringUtil.getInstance().handleSoftwareMeteringData(xml(heavy), 301L);
		SoftwareMeteringUtil.getInstance().handleSoftwareMeteringData(xml(heavy), 302L);
		// Setting LASTUSED to 1 makes bob's row older than any window, so the full run removes it.
		sql("UPDATE \"SWMeteringData\" SET \"LASTUSED\" = 1 WHERE \"USERID\" = 602");
		SoftwareMeteringCalculatorUtil.isFullUsageCalcNeeded = true;
		SoftwareMeteringCalculatorUtil.getInstance().calculateSoftwareMetering();
		assertEquals(List.of("601", "603"), column("SELECT \"USERID\" FROM \"SWMeteringData\" ORDER BY 1"));
		// Zeroed run counts with a later successful audit on 301 only: the non-full run recomputes
		// 501 as Rarely and keeps 505 as Frequently from the first run.
		sql("UPDATE \"SWMeteringData\" SET \"RUNCOUNT\" = 0", "INSERT INTO \"AuditHistory\" (\"AUDITID\", \"WORKSTATIONID\", \"AUDITTIME\", \"AUDITSTATUS\") "
				+ "VALUES (701, 301, " + (System.currentTimeMillis() + DAY) + ", 'Success')",
				"INSERT INTO \"LastAuditInfo\" (\"WORKSTATIONID\", \"LAST_SUCCESS_AUDITID\") VALUES (301, 701)");
		SoftwareMeteringCalculatorUtil.getInstance().calculateSoftwareMetering();
		assertEquals(List.of("501 Rarely", "505 Frequently"), column("SELECT CONCAT(u.\"SOFTWAREINFOID\", ' ', t.\"TYPENAME\") FROM \"SWUsageInfo\" u "
				+ "JOIN \"SWUsageTypes\" t ON t.\"TYPEID\" = u.\"SOFTWAREUSAGETYPEID\" ORDER BY 1"));
		// The next run time of the calculator schedule is read from Task_Input and formatted day,
		// month, year, then hour and minute.
		sql("MERGE INTO \"Schedule\" (\"SCHEDULE_ID\", \"SCHEDULE_NAME\") VALUES (801, 'SoftwareMeteringCalculatorSchedule')",
				"MERGE INTO \"Task_Input\" (\"INSTANCE_ID\", \"SCHEDULE_ID\", \"SCHEDULE_TIME\") VALUES (802, 801, TIMESTAMP '2027-01-02 03:04:00')");
		assertEquals("02/01/2027 03:04", SoftwareMeteringUtil.getInstance().getNextScheduleForSwMetering().getString("next_schedule_time"));
	}
}
