/*
 * Exercises purchase orders and requests through the v3 API. Each test starts from empty purchase
 * tables and creates its records with POSTs. order wraps a JSON body in the purchase_order
 * envelope and returns the created record. names lists one entity type under a view key and keeps
 * the reply's order. Dates are placed relative to the current time in whole days, so view keys
 * that depend on due dates sort the orders the same way whenever the tests run.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Purchase orders and requests through the v3 servlet: items, view keys, totals, comments, the item guard. */
class PurchaseEntityHandlerTest {

	/**
	 * Milliseconds in one day, used to place required_by dates before or after now.
	 */
	private static final long DAY = 86_400_000L;

	@BeforeEach
	void noPurchases() throws Exception {
		// Association and item rows are deleted before the orders and requests they refer to.
		sql("DELETE FROM \"PRPOAssociation\"", "DELETE FROM \"PurchaseRequestItem\"", "DELETE FROM \"PurchaseRequest\"",
				"DELETE FROM \"PurchaseOrderItem\"", "DELETE FROM \"PurchaseOrder\"");
	}

	private static JSONObject order(String json) throws Exception {
		// The reply carries the generated id and the created items, which later tests use to build
		// paths.
		return admin("POST", "/purchase_orders", "{\"purchase_order\":" + json + "}").json.getJSONObject("purchase_order");
	}

	private static List<String> names(String plural, String viewKey) throws Exception {
		// The view key goes in filter_by's name.
		JSONArray list = admin("GET", "/" + plural, "{\"list_info\":{\"filter_by\":{\"name\":\"" + viewKey + "\"}}}").json.getJSONArray(plural);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) {
			names.add(list.getJSONObject(i).getString("name"));
		}
		return names;
	}

	@Test
	void ordersAreListedUnderEachViewKey() throws Exception {
		long now = System.currentTimeMillis();
		// Laptops keeps the default status and is due in 3 days, so it is expected under Open and
		// PODueFor7days. Toner (status 3, due yesterday) is expected under Approved and Overdue.
		// Chairs (status 7, due in 20 days) is expected only under Received.
		order("{\"name\":\"Laptops\",\"required_by\":{\"value\":" + (now + 3 * DAY) + "},\"items\":[{\"name\":\"ThinkPad\",\"price\":100}]}");
		order("{\"name\":\"Toner\",\"status\":{\"id\":3},\"required_by\":{\"value\":" + (now - DAY) + "}}");
		order("{\"name\":\"Chairs\",\"status\":{\"id\":7},\"required_by\":{\"value\":" + (now + 20 * DAY) + "}}");
		// Old, with status 10, appears under no named key but is listed for an unknown key, which
		// returns every order.
		order("{\"name\":\"Old\",\"status\":{\"id\":10}}");
		assertEquals(List.of("Laptops"), names("purchase_orders", "Open"));
		assertEquals(List.of("Toner"), names("purchase_orders", "Approved"));
		assertEquals(List.of("Chairs"), names("purchase_orders", "Received"));
		assertEquals(List.of("Toner"), names("purchase_orders", "Overdue"));
		assertEquals(List.of("Laptops"), names("purchase_orders", "PODueFor7days"));
		// Old is the one order missing from the active orders.
		assertEquals(List.of("Laptops", "Toner", "Chairs"), names("purchase_orders", "allMyActivePOs"));
		assertEquals(List.of("Laptops", "Toner", "Chairs", "Old"), names("purchase_orders", "NoSuchKey"));
		// A list call with no input still returns each order's items.
		assertEquals("ThinkPad", admin("GET", "/purchase_orders", null).json.getJSONArray("purchase_orders").getJSONObject(0)
				.getJSONArray("items").getJSONObject(0).getString("name"));
	}

	@Test
	void requestsWithAndWithoutAnOrderAreListedApart() throws Exception {
		for (String name : new String[] { "Monitors", "Mice", "Desks" }) {
			admin("POST", "/purchase_requests", "{\"purchase_request\":{\"name\":\"" + name + "\",\"items\":[{\"name\":\"" + name + "\",\"quantity\":2}]}}");
		}
		String order = order("{\"name\":\"For mice\"}").getString("id");
		// The association ties Mice to the new order, and Desks is moved to status 11, so each of
		// the three requests falls under a different key.
		sql("INSERT INTO \"PRPOAssociation\" SELECT \"REQUESTID\", " + order + " FROM \"PurchaseRequest\" WHERE \"NAME\" = 'Mice'",
				"UPDATE \"PurchaseRequest\" SET \"STATUSID\" = 11 WHERE \"NAME\" = 'Desks'");
		assertEquals(List.of("Monitors"), names("purchase_requests", "allMyActivePRs"));
		assertEquals(List.of("Mice"), names("purchase_requests", "POCreatedactivePRs"));
		assertEquals(List.of("Desks"), names("purchase_requests", "Canceled"));
	}

	@Test
	void totalsTakeTaxDiscountAndTheBaseCurrency() throws Exception {
		// ThinkPad: 100 × 2 = 200, plus 10% tax = 220. Dock counts once at 50 with no tax. The sub
		// total is 270, and the net total after a discount of 5 is 265.
		JSONObject added = order("{\"name\":\"Laptops\",\"exchange_rate\":1.5,\"discount\":5,\"items\":[{\"name\":\"ThinkPad\",\"price\":100,"
				+ "\"ordered_quantity\":2,\"tax_rate\":10},{\"name\":\"Dock\",\"price\":50}]}");
		assertEquals(270.0, added.getDouble("sub_total"));
		assertEquals(265.0, added.getDouble("net_total"));
		// At an exchange rate of 1.5: ThinkPad's price 100 becomes 150.00, its amount 220 becomes
		// 330.00, and the net total 265 becomes 397.5.
		JSONObject base = admin("GET", "/purchase_orders/" + added.getString("id") + "/get_in_base_currency", null).json.getJSONObject("purchase_order");
		assertEquals("150.00", base.getJSONArray("items").getJSONObject(0).getString("price"));
		assertEquals("330.00", base.getJSONArray("items").getJSONObject(0).getString("amount"));
		assertEquals(397.5, base.getDouble("net_total"));
	}

	@Test
	void commentsAreShownAsText() throws Exception {
		// The stored comment is a ":::"-separated record. The reply renders it as an HTML sentence
		// whose own tags stay, while the markup in the user's text is escaped.
		String rejected = order("{\"name\":\"Rejected\",\"comments\":\"1:::2:::0:::Too <b>dear</b>:::ae.purchase.order.listview.tooltip.rejected.state\"}")
				.getString("id");
		assertEquals("Rejected by <b>administrator</b> at level <b>2</b> on <b>-</b>.<br><b>Comments: </b>Too &lt;b&gt;dear&lt;/b&gt;",
				admin("GET", "/purchase_orders/" + rejected, null).json.getJSONObject("purchase_order").getString("comments"));
	}

	@Test
	void theItemsOfAReceivedOrderStay() throws Exception {
		// Setting received_date makes the order count as received. Deleting its item is then
		// refused with 400, while the open order's item is deleted with 200.
		JSONObject received = order("{\"name\":\"Chairs\",\"received_date\":{\"value\":1},\"items\":[{\"name\":\"Chair\"}]}");
		JSONObject open = order("{\"name\":\"Desks\",\"items\":[{\"name\":\"Desk\"}]}");
		String path = "/purchase_orders/" + received.getString("id") + "/items/" + received.getJSONArray("items").getJSONObject(0).getString("id");
		assertEquals(400, admin("DELETE", path, null).status);
		assertEquals(200, admin("DELETE", "/purchase_orders/" + open.getString("id") + "/items/"
				+ open.getJSONArray("items").getJSONObject(0).getString("id"), null).status);
	}
}
