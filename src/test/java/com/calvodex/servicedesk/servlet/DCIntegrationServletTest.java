/*
 * Tests the endpoint-management callbacks of DCIntegrationServlet, the plugin sync of
 * SDPAERequestHandler and the scan-end report of ConnectorServlet, each by posting parameters
 * through ServletCall and checking the answer text and database rows. Each test starts a UEMServer
 * on a free port. The URL in the REQUESTCONFIGS of integration action 1 decides which server the
 * servlets contact, and pointAt rewrites it. UEMMetaDataUtil keeps its configuration and
 * connection status in static state, so it is reset before every test.
 */
package com.calvodex.servicedesk.servlet;

import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import standin.SolarWindsServer;
import standin.UEMServer;

/** The endpoint-management server's callbacks and the scan-end report, with the two host stand-ins on free ports. */
class DCIntegrationServletTest {

	/**
	 * Accepts the key "uem-api-key", which is the same key pointAt writes into the stored
	 * configuration.
	 */
	private UEMServer uem;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the server take any free port; getPort reports the one it bound.
		uem = UEMServer.start(0, "uem-api-key");
		// Port 1 is the default until a test calls pointAt with a live port, so no test inherits a
		// URL left by an earlier one.
		pointAt(1);
		// Clears the static flags so a status set by one test does not satisfy another test's
		// assertions.
		UEMMetaDataUtil.setIsConfigured(false);
		UEMMetaDataUtil.setDcConnectionStatus(null);
	}

	@AfterEach
	void stop() {
		uem.stop();
	}

	/**
	 * Reads the arguments as name, value pairs, so dc("operation", "addConfig") posts
	 * {operation=addConfig}. An odd count throws ArrayIndexOutOfBoundsException, and a repeated
	 * name keeps its last value.
	 */
	private static String dc(String... params) throws Exception {
		Map<String, String> map = new java.util.HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return ServletCall.post(new DCIntegrationServlet(), map);
	}

	private static String uemURL() throws Exception {
		// Returns the whole JSON of action 1; get(0) throws if that row is absent.
		return column("SELECT \"REQUESTCONFIGS\" FROM \"IntegrationServiceAction\" WHERE \"ACTIONID\" = 1").get(0);
	}

	/**
	 * Replaces the whole JSON, so the URL and the api_key are always written together.
	 */
	private void pointAt(int port) throws Exception {
		sql("UPDATE \"IntegrationServiceAction\" SET \"REQUESTCONFIGS\" = '{\"request_params\":{\"url\":\"http://localhost:" + port
				+ "\"},\"auth_details\":{\"api_key\":\"uem-api-key\"}}' WHERE \"ACTIONID\" = 1");
	}

	@Test
	void addConfigMovesTheIntegrationOnlyWhileTheServerAcceptsTheKeyAndChecksTheBuild() throws Exception {
		// With serverPort and serverProtocol missing, the servlet refuses before it contacts any
		// server.
		assertEquals("<Result>Failure</Result><Error>Required parameters not passed</Error>", dc("operation", "addConfig", "serverName", "localhost"));
		// A second server that accepts the same key is the target of the move, while the stored
		// URL still names the first server.
		UEMServer moved = UEMServer.start(0, "uem-api-key");
		try {
			pointAt(uem.getPort());
			// The stored URL checked on the next line names localhost, so "local/host" does not
			// reach the URL as given.
			assertEquals("<Result>Success</Result>", dc("operation", "addConfig", "serverName", "local/host", "serverPort", String.valueOf(moved.getPort()), "serverProtocol", "http"));
			assertTrue(uemURL().contains("\"url\":\"http://localhost:" + moved.getPort() + "\""), uemURL());
			assertEquals(UEMMetaDataUtil.DCConnectionStatus.DC_CONFIGURED_AND_RUNNING, UEMMetaDataUtil.getDcConnectionStatus());
			assertEquals(UEMServer.BUILD_NUMBER, UEMMetaDataUtil.getBuildNumber());
			assertTrue(UEMMetaDataUtil.isUEMCompatible() && UEMMetaDataUtil.getIsReachable());
		} finally {
			moved.stop();
		}
		// Accepts only "another-key", so it refuses the "uem-api-key" held in the configuration.
		UEMServer refusing = UEMServer.start(0, "another-key");
		try {
			pointAt(refusing.getPort());
			// Only the stored URL is checked, not the answer: with the configured server refusing
			// the key, the URL stays on the refusing server's port.
			dc("operation", "addConfig", "serverName", "localhost", "serverPort", String.valueOf(uem.getPort()), "serverProtocol", "http");
			assertTrue(uemURL().contains(":" + refusing.getPort() + "\""), uemURL());
		} finally {
			refusing.stop();
		}
	}

	@Test
	void serviceStatusCallbacksAnswerAndTicketsAreValidatedAsSignInKeys() throws Exception {
		pointAt(uem.getPort());
		// Status 200 with "started" is accepted and marks the server as running.
		assertEquals("{\"status_code\":\"2000\",\"message\":\"success\"}", dc("operation", "post_service_status", "status_code", "200", "message", "started"));
		assertEquals(UEMMetaDataUtil.DCConnectionStatus.DC_CONFIGURED_AND_RUNNING, UEMMetaDataUtil.getDcConnectionStatus());
		// Status 100 with "failed" is also a consistent pair: the answer is the same, and DC
		// STATUS in GlobalConfig becomes 1.
		assertEquals("{\"status_code\":\"2000\",\"message\":\"success\"}", dc("operation", "post_service_status", "status_code", "100", "message", "failed"));
		assertEquals("[1]", column("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"CATEGORY\" = 'DC' AND \"PARAMETER\" = 'STATUS'").toString());
		// Status 200 paired with "failed" does not match, so the answer carries code 4001.
		assertEquals("{\"status_code\":\"4001\",\"message\":\"failure\",\"remarks\":\"Unexpected input recieved\"}",
				dc("operation", "post_service_status", "status_code", "200", "message", "failed"));
		// The ticket is checked as a sign-in key: the technician's key resolves to user 11, and an
		// unknown key is reported invalid.
		String ticket = dc("operation", "validateticket", "ticket", "technician-authtoken");
		assertTrue(ticket.contains("user_id=11") && ticket.contains("status=valid"), ticket);
		assertTrue(dc("operation", "validateticket", "ticket", "nobody").contains("status=invalid"));
	}

	@Test
	void thePluginSyncSavesTheServerAndPushesThisServersConfiguration() throws Exception {
		// With no apiKey parameter the server is saved with the key already stored, which
		// UEMServer accepts.
		ServletCall.post(new SDPAERequestHandler(), Map.of("action", "syncServerInfo", "serverName", "localhost", "serverPort", String.valueOf(uem.getPort()),
				"serverProtocol", "http"));
		assertTrue(uemURL().contains(":" + uem.getPort() + "\""));
		assertEquals("[true]", column("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"CATEGORY\" = 'DC' AND \"PARAMETER\" = 'PLUGIN_MODE'").toString());
		// The pushed server_url is this help desk's own address, not the address of the UEM
		// server.
		assertTrue(uem.calls.contains("POST serverconfig?server_url=http://localhost:8080&isPlugInMode=true"), uem.calls.toString());
		// a key the server refuses is not kept
		String kept = uemURL();
		ServletCall.post(new SDPAERequestHandler(), Map.of("action", "syncServerInfo", "serverName", "localhost", "serverPort", String.valueOf(uem.getPort()),
				"serverProtocol", "http", "apiKey", "refused-key"));
		assertEquals(kept, uemURL());
	}

	@Test
	void aScanEndReportClosesTheAuditWithTheScanServersCounts() throws Exception {
		Path summaries = Files.createTempDirectory("summaries");
		// The summary that SolarWindsServer returns for the token scan42. Its counts 6, 2, 1 and 5
		// reappear in that order in the audit row checked below.
		Files.writeString(summaries.resolve("scan42.json"), "{\"endTime\":\"16/12/2026 11:00:00\",\"totalScanned\":6,\"newlyAdded\":2,\"totalDeleted\":1,\"totalSuccess\":5,"
				+ "\"systemSuccessCount\":3,\"networkDevicesSuccessCount\":2,\"systemFailedCount\":1,\"networkDevicesFailedCount\":0,\"unknownOidsCount\":1,\"newlyAddedList\":[\"10.0.0.5\"]}");
		SolarWindsServer solarWinds = SolarWindsServer.start(0, summaries);
		try {
			// Points action 2 at the local summary server and inserts an open audit row for
			// scan42.
			sql("UPDATE \"IntegrationServiceAction\" SET \"REQUESTCONFIGS\" = '{\"request_params\":{\"url\":\"http://localhost:" + solarWinds.getPort() + "\"}}' WHERE \"ACTIONID\" = 2",
					"MERGE INTO \"ScanAudit\" (\"AUDITTOKEN\", \"STARTTIME\") VALUES ('scan42', 1)");
			Map<String, String> report = Map.of("probe", "SolarwindsConnector", "comment", "nightly", "audittoken", "scan42", "scan_status", "true");
			assertEquals("{\"message\":\"Success\",\"status\":\"success\"}", ServletCall.post(new ConnectorServlet(), report));
			// The status becomes COMPLETED, the counts come from the summary file, the comment
			// comes from the request and ADDEDLIST holds the newlyAddedList array.
			assertEquals("[COMPLETED:6:2:1:5:nightly:[\"10.0.0.5\"]]", column("SELECT \"STATUS\" || ':' || \"TOTALSCANNED\" || ':' || \"ADDEDCOUNT\" || ':' || \"DELETEDCOUNT\" "
					+ "|| ':' || \"TOTALSUCCESS\" || ':' || \"COMMENTS\" || ':' || \"ADDEDLIST\" FROM \"ScanAudit\" WHERE \"AUDITTOKEN\" = 'scan42'").toString());
			// scan99 has no summary file in the directory, so the report fails and no row is
			// needed.
			assertEquals("{\"message\":\"Summary File not found\",\"status\":\"failed\"}",
					ServletCall.post(new ConnectorServlet(), Map.of("probe", "SolarwindsConnector", "comment", "x", "audittoken", "scan99")));
		} finally {
			solarWinds.stop();
		}
	}
}
