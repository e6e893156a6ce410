/*
 * Checks the load and remove operations on sample entries. A SAMPLE_DATA row in GlobalConfig marks
 * the entries as loaded, and it is deleted before each test, so every test starts unmarked.
 * message calls an operation with the administrator token, a webClient flag and no body, and
 * returns the first status message.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.sdpod.v3api.ApiCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDatabase;

/** Sample entries through the v3 servlet, under the licence stand-in, which has no licence installed. */
class SampleEntriesHandlerTest {

	@BeforeEach
	void flag() throws Exception {
		// Only the marker row is deleted; the sites and departments a test creates remain.
		TestDatabase.sql("DELETE FROM \"GlobalConfig\" WHERE \"PARAMETER\" = 'SAMPLE_DATA'");
	}

	private static String message(String method, String operation, boolean webClient) throws Exception {
		// webClient is passed through to call; false makes the request count as made outside the
		// web client.
		return call(method, "/sample_entries/" + operation, "administrator-authtoken", null, webClient).json.getJSONObject("response_status")
				.getJSONArray("messages").getJSONObject(0).getString("message");
	}

	@Test
	void aLoadIsRefusedByTheLicenceCheckAndAnyCallOutsideTheWebClient() throws Exception {
		// Unmarked, a load from the web client is refused, and a remove outside the web client is
		// refused as well.
		assertEquals("You are not allowed to do this", message("POST", "load", true));
		assertEquals("You are not allowed to do this", message("DELETE", "remove", false));
		TestDatabase.sql("INSERT INTO \"GlobalConfig\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\") VALUES ('SAMPLE_ENTRIES', 'SAMPLE_DATA', 'true')");
		// Once the marker is true, a load reports the entries as loaded already.
		assertEquals("The sample entries are loaded already", message("POST", "load", true));
	}

	@Test
	void aRemoveDeletesExactlyTheSampleRecordsOnceTheyAreMarkedLoaded() throws Exception {
		admin("POST", "/sites", "{\"site\":{\"name\":\"Sample Site\"}}");
		admin("POST", "/departments", "{\"department\":{\"name\":\"Sample Department\",\"site\":{\"name\":\"Sample Site\"}}}");
		admin("POST", "/departments", "{\"department\":{\"name\":\"Kept Department\",\"site\":{\"name\":\"Sample Site\"}}}");
		// The remove is refused while the marker is missing, even from the web client.
		assertEquals("You are not allowed to do this", message("DELETE", "remove", true));
		TestDatabase.sql("INSERT INTO \"GlobalConfig\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\") VALUES ('SAMPLE_ENTRIES', 'SAMPLE_DATA', 'true')");
		assertEquals("The sample entries are being removed", message("DELETE", "remove", true));
		// The remove runs as a background job, so the checks wait for tasks with this name prefix
		// before reading the marker and departments. Afterwards the marker reads false and only
		// the sample department is gone.
		TestDatabase.awaitTasks("job-COMMON_ACTIONS_JOB-");
		assertEquals("[false]", TestDatabase.column("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"PARAMETER\" = 'SAMPLE_DATA'").toString());
		assertEquals("[Kept Department]", TestDatabase.column("SELECT \"DEPTNAME\" FROM \"DepartmentDefinition\" WHERE \"DEPTNAME\" LIKE '%Department'").toString());
	}
}
