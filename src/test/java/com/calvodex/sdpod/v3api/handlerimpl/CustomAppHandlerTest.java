/*
 * Tests the custom app endpoints through ApiCall against rows written straight into the test
 * database. The first test seeds three apps with location and role lists, then checks which names
 * each caller gets for a location and which single-app reads pass. The second starts a local HTTP
 * server and checks that the ajax endpoint forwards the method, a header and the body, and hands
 * back the reply's status and text.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.sdpod.v3api.ApiCall.call;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Custom apps: the apps of a location by role, who may read one, and the calls an app relays. */
class CustomAppHandlerTest {

	@Test
	void theAppsOfALocationAreThoseOfTheUsersRolesAndRequestersReadThemThereAlone() throws Exception {
		sql("DELETE FROM \"CustomWidget\"", "DELETE FROM \"CustomApp\"", "INSERT INTO \"CustomApp\" (\"APPID\", \"NAME\", \"LOCATIONS\", \"ROLES\") VALUES "
				+ "(64, 'For all', '[\"request.rightpanel\"]', '[]'), (65, 'For admins', '[\"request.rightpanel\"]', '[\"SDAdmin\"]'), "
				+ "(66, 'Elsewhere', '[\"home\"]', '[]')");
		// The administrator gets both apps placed at request.rightpanel, in this order, but never
		// app 66, whose only location is home. A requester gets only the app with an empty ROLES
		// list.
		assertEquals("[\"For all\",\"For admins\"]", names(admin("GET", "/custom_apps/location_based?context=request.rightpanel", null).json));
		assertEquals("[\"For all\"]", names(call("GET", "/custom_apps/location_based?context=request.rightpanel", "requester-authtoken", null).json));
		// A requester may read app 64 only when it names a context the app is placed at. Without
		// the context the same read gives 403, as does the admin-only app 65.
		assertEquals(200, call("GET", "/custom_apps/64?context=request.rightpanel", "requester-authtoken", null).status);
		assertEquals(403, call("GET", "/custom_apps/65?context=request.rightpanel", "requester-authtoken", null).status);
		assertEquals(403, call("GET", "/custom_apps/64", "requester-authtoken", null).status);
	}

	private static String names(JSONObject result) {
		org.json.JSONArray names = new org.json.JSONArray();
		// Collects each app's name from the nested custom_app.custom_app array, so a whole listing
		// compares as one string.
		result.getJSONObject("custom_app").getJSONArray("custom_app").forEach(app -> names.put(((JSONObject) app).getString("name")));
		return names.toString();
	}

	@Test
	void ajaxRelaysTheCallAndItsReply() throws Exception {
		sql("MERGE INTO \"CustomApp\" (\"APPID\", \"NAME\") VALUES (67, 'Relay')");
		// Port 0 lets the system pick a free port, which is read back below to build the relayed
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Key") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			// The reply is 201 rather than 200, so the status_code asserted below can only come
			// from the remote server.
			exchange.sendResponseHeaders(201, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			JSONObject values = admin("POST", "/custom_apps/67/ajax", "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort()
					+ "/echo\",\"type\":\"post\",\"headers\":{\"X-Key\":\"k1\"},\"data\":{\"a\":1}}").json.getJSONObject("ajax").getJSONObject("values");
			assertEquals(201, values.getInt("status_code"));
			// The lowercase type post arrives as method POST, and the data object arrives as the
			// raw JSON body.
			assertEquals("POST k1 {\"a\":1}", values.getString("response"));
		} finally {
			server.stop(0);
		}
	}
}
