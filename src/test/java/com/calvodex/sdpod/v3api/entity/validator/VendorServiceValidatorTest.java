/*
 * Tests vendor services: a delete only marks the service as deleted, and while deleted it refuses
 * any edit except a plain reactivation. code() gives the first message's status_code, or the
 * top-level one when there are no messages.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Vendor services: a delete keeps the service inactive, and only a plain reactivation brings it back. */
class VendorServiceValidatorTest {

	private static int code(String method, String path, String input) throws Exception {
		JSONObject status = admin(method, path, input).json.getJSONObject("response_status");
		// Reads the top-level code when the response carries no messages.
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	@Test
	void addsEditsDeletesAndReactivatesServices() throws Exception {
		sql("DELETE FROM \"VendorService\"");
		// A service cannot be added already deleted.
		assertEquals(4001, code("POST", "/vendor_services", "{\"vendor_service\":{\"name\":\"Repair\",\"deleted\":true}}"));
		String id = admin("POST", "/vendor_services", "{\"vendor_service\":{\"name\":\"Repair\"}}").json.getJSONObject("vendor_service").getString("id");
		assertEquals("On site", admin("PUT", "/vendor_services/" + id, "{\"vendor_service\":{\"description\":\"On site\"}}").json
				.getJSONObject("vendor_service").getString("description"));

		assertEquals(200, admin("DELETE", "/vendor_services/" + id, null).status);
		// After the delete the service can still be read, with deleted true.
		assertTrue(admin("GET", "/vendor_services/" + id, null).json.getJSONObject("vendor_service").getBoolean("deleted"));
		assertEquals(4001, code("PUT", "/vendor_services/" + id, "{\"vendor_service\":{\"description\":\"Off site\"}}"));
		// Reactivation with another change in the same edit is refused too.
		assertEquals(4001, code("PUT", "/vendor_services/" + id, "{\"vendor_service\":{\"deleted\":false,\"description\":\"Off site\"}}"));
		JSONObject back = admin("PUT", "/vendor_services/" + id, "{\"vendor_service\":{\"deleted\":false}}").json.getJSONObject("vendor_service");
		assertFalse(back.getBoolean("deleted"));
		// The plain reactivation keeps the description given before the delete.
		assertEquals("On site", back.getString("description"));
	}
}
