/*
 * Drives the workstation list and dashboard drill-down pages through PageCall, after seeding four
 * computers before each test. Each check compares the resource names a page puts in its "rows"
 * attribute. The first test walks one list view through successive calls, so its assertions depend
 * on call order: the view keeps its filters between calls. The second test checks each drill-down
 * criterion on its own.
 */
package com.adventnet.servicedesk.asset.action;

import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDatabase;
import com.calvodex.servicedesk.mvc.PageCall;

/** The workstation and server list and the dashboard's drill-down lists through the MVC. */
class WorkstationListViewControllerTest {

	@BeforeEach
	void workstations() throws Exception {
		TestDatabase.clearAssets();
		// One day (86,400,000 ms) before now. WS-2's audit is set ten days earlier still, so it
		// falls outside a week.
		long yesterday = System.currentTimeMillis() - 86_400_000L;
		// WS-2 gets '-' as its manufacturer and no OsInfo row, which the drill-down test counts as
		// not known. WS-1 gets two disks, and only SRV-1 is a server.
		sql("DELETE FROM \"CI\" WHERE \"CIID\" >= 920", "DELETE FROM \"ComponentDefinitionComputer\"",
				"INSERT INTO \"ComponentDefinition\" VALUES (231, 'Optiplex', 1), (232, 'Latitude', 1), (233, 'PowerEdge', 2)",
				"INSERT INTO \"ComponentDefinitionComputer\" VALUES (231, 1), (232, 2)",
				"INSERT INTO \"CI\" (\"CIID\", \"CINAME\", \"CITYPEID\") VALUES (921, 'WS-1', 2), (922, 'WS-2', 2), (923, 'SRV-1', 3), (924, 'LAP-1', 2)",
				"INSERT INTO \"Resources\" (\"RESOURCEID\", \"RESOURCENAME\", \"COMPONENTID\", \"CIID\") VALUES (341, 'WS-1', 231, 921), (342, 'WS-2', 231, 922), "
						+ "(343, 'SRV-1', 233, 923), (344, 'LAP-1', 232, 924)",
				"INSERT INTO \"SystemInfo\" (\"WORKSTATIONID\", \"ISSERVER\", \"MANUFACTURER\") VALUES (341, FALSE, 'Dell'), (342, FALSE, '-'), (343, TRUE, 'Dell'), "
						+ "(344, FALSE, 'Dell')",
				"INSERT INTO \"OsInfo\" VALUES (341, 'Windows 11', '23H2'), (343, 'Debian', '12'), (344, 'Windows 10', '22H2')",
				"INSERT INTO \"HardDiskInfo\" (\"WORKSTATIONID\", \"MODEL\") VALUES (341, 'SSD A'), (341, 'SSD B')",
				"INSERT INTO \"AuditHistory\" (\"WORKSTATIONID\", \"AUDITTIME\", \"AUDITSTATUS\") VALUES (341, " + yesterday + ", 'FAILED'), (344, " + yesterday
						+ ", 'SUCCESS'), (342, " + (yesterday - 10 * 86_400_000L) + ", 'FAILED')");
	}

	/**
	 * Collects RESOURCENAME in the page's row order, so each assertion checks the order as well as
	 * the members.
	 */
	private static List<Object> names(String path, Map<String, String> params) throws Exception {
		PageCall list = PageCall.call(path, "administrator-authtoken", params, null);
		List<Object> names = new ArrayList<>();
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> rows = (List<Map<String, Object>>) list.attributes.get("rows");
		rows.forEach(r -> names.add(r.get("RESOURCENAME")));
		return names;
	}

	@Test
	void workstationsAndServersAreListedAndSearched() throws Exception {
		// Servers are left out by default, and names come sorted: LAP-1, WS-1, WS-2.
		assertEquals(List.of("LAP-1", "WS-1", "WS-2"), names("/WorkstationList.do", Map.of()));
		assertEquals(List.of("SRV-1"), names("/WorkstationList.do", Map.of("isServer", "true")));
		// the view keeps its filters: the servers stay shown until the list asks for workstations again
		assertEquals(List.of("SRV-1"), names("/WorkstationList.do", Map.of()));
		// Type 1 matches only component 231 (WS-1, WS-2), so LAP-1 of component 232 drops out.
		assertEquals(List.of("WS-1", "WS-2"), names("/WorkstationList.do", Map.of("selectedWsType", "1", "isServer", "false")));
		// a search shows each workstation once, though it has two disks
		assertEquals(List.of("WS-1"), names("/WorkstationList.do", Map.of("forwardedFrom", "ws-1")));
		// the desktops' group is still chosen: of them, those on Windows
		assertEquals(List.of("WS-1"), names("/WorkstationList.do", Map.of("contextSearch", "true", "FilterColumn", "OsInfo.OSNAME",
				"FilterOperator", "contains", "FilterValue", "windows")));
		// a filter that can't be built leaves the chosen group
		assertEquals(List.of("WS-1", "WS-2"), names("/WorkstationList.do", Map.of("contextSearch", "true", "FilterColumn", "SystemInfo.RAM",
				"FilterOperator", "greater than", "FilterValue", "much", "selectedWsType", "1")));
		// The CI type id reported matches CITYPEID 2, seeded for the three workstations.
		assertEquals("2", PageCall.call("/WorkstationList.do", "administrator-authtoken", Map.of(), null).attributes.get("ciTypeId"));
		// A requester's token is refused with 403.
		assertEquals(403, PageCall.call("/WorkstationList.do", "requester-authtoken", Map.of(), null).status);
	}

	@Test
	void theDrillDownListsFailedAuditsOfAWeekAndWhatIsNotKnown() throws Exception {
		// Only WS-1 is a desktop that failed an audit within a week. WS-2's failure is eleven days
		// old.
		assertEquals(List.of("WS-1"), names("/WorkstationGraphList.do", Map.of("wsType", "Desktops")));
		// LAP-1's only audit succeeded.
		assertEquals(List.of(), names("/WorkstationGraphList.do", Map.of("wsType", "Laptops")));
		assertEquals(List.of("WS-2"), names("/WorkstationGraphList.do", Map.of("criteria", "OSNotKnown")));
		assertEquals(List.of("WS-2"), names("/WorkstationGraphList.do", Map.of("criteria", "ManufacturerNotKnown")));
		// No workstation is seeded with a site.
		assertEquals(List.of("LAP-1", "WS-1", "WS-2"), names("/WorkstationGraphList.do", Map.of("criteria", "SiteNotKnown")));
		assertEquals(List.of("SRV-1"), names("/WorkstationGraphList.do", Map.of("criteria", "AllKnown", "isServer", "true")));
	}
}
