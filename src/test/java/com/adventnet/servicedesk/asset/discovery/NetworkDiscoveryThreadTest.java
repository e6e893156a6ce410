package com.adventnet.servicedesk.asset.discovery;

import static com.calvodex.servicedesk.TestDatabase.awaitTasks;
import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import standin.UEMServer;

/** Network discovery as the program runs it in-process, with the ScanDevice stand-in and the UEM stand-in. */
class NetworkDiscoveryThreadTest {

	private final List<String> requested = new ArrayList<>();
	/**
	 * A one-element array, so the anonymous updater can assign it. It holds the last total
	 * reported.
	 */
	private final int[] total = new int[1];
	private final ScanCountUpdater counts = new ScanCountUpdater() {
		public void upDateTotalCount(int count) {
			total[0] = count;
		}

		public void upDateRequestCount(String host) {
			requested.add(host);
		}
	};

	@BeforeEach
	void network() throws Exception {
		// Resets network 41 to NOT_DISCOVERED and empties requests and audits, so counts start
		// from zero.
		sql("DELETE FROM \"ScanDeviceRequest\"", "DELETE FROM \"ScanAudit\"", "MERGE INTO \"DiscoveryConfiguration\" (\"NETWORKID\", \"NETWORKADDRESS\", \"FROMIPADDRESS\", "
				+ "\"TOIPADDRESS\", \"WINDOWSAGENTSCAN\", \"DISCOVERYSTATUS\") VALUES (41, '10.9.8.0', '10.9.8.0', '10.9.8.7', FALSE, 'NOT_DISCOVERED')");
		UEMMetaDataUtil.setUEMCompatibility(true);
	}

	private void discover(int uemPort) throws Exception {
		sql("UPDATE \"IntegrationServiceAction\" SET \"REQUESTCONFIGS\" = '{\"request_params\":{\"url\":\"http://localhost:" + uemPort
				+ "\"},\"auth_details\":{\"api_key\":\"uem-api-key\"}}' WHERE \"ACTIONID\" = 1");
		new NetworkDiscoveryThread(new String[] { "41" }, counts, "scan7_1", "1", 41L, 1L, null).run();
		awaitTasks("AssetScan-");
	}

	@Test
	void theRangeIsWalkedTheServersHostsLeftToItAndTheOthersHandedToScanDevice() throws Exception {
		UEMServer uem = UEMServer.start(0, "uem-api-key");
		try {
			discover(uem.getPort());
		} finally {
			uem.stop();
		}
		assertEquals(8, total[0]);
		assertEquals("[10.9.8.1, 10.9.8.3, 10.9.8.5, 10.9.8.7]", requested.toString());
		assertEquals("[10.9.8.1, 10.9.8.3, 10.9.8.5, 10.9.8.7]", column("SELECT \"HOST\" FROM \"ScanDeviceRequest\" WHERE \"NETWORKID\" = 41 ORDER BY \"HOST\"").toString());
		assertEquals("[DISCOVERED]", column("SELECT \"DISCOVERYSTATUS\" FROM \"DiscoveryConfiguration\" WHERE \"NETWORKID\" = 41 AND \"LASTDISCOVEREDTIME\" IS NOT NULL").toString());
		// Total 8, site 1, DCSTATUS TRUE, and NONDCUSER FALSE while the server answered.
		assertEquals("[8:1:TRUE:FALSE]", column("SELECT \"TOTALCOUNT\" || ':' || \"SITEID\" || ':' || \"DCSTATUS\" || ':' || \"NONDCUSER\" FROM \"ScanAudit\" WHERE \"AUDITTOKEN\" = 'scan7_1'").toString());
	}

	@Test
	void withoutTheServerEveryHostIsScannedHere() throws Exception {
		discover(1);
		assertEquals(8, requested.size());
		// With no server answering, NONDCUSER becomes TRUE.
		assertEquals("[TRUE]", column("SELECT \"NONDCUSER\" FROM \"ScanAudit\" WHERE \"AUDITTOKEN\" = 'scan7_1'").toString());
		// a second network of the same scan adds its hosts to the total
		discover(1);
		// The same audit token scan7_1 is reused, so the totals add up: 8 + 8 = 16.
		assertEquals("[16]", column("SELECT \"TOTALCOUNT\" FROM \"ScanAudit\" WHERE \"AUDITTOKEN\" = 'scan7_1'").toString());
	}
}
