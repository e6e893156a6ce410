/*
 * Checks the currency endpoints, mostly as the administrator, starting from four currencies
 * reloaded before every test. The US Dollar is the frequent base currency at rate 1.0, the Pound
 * is frequent at 1.3, and the Euro and Rupee sit at rate 0.0 and are not frequent. The setup also
 * empties currency history, vendors and purchase orders, so a test that inserts a PurchaseOrder or
 * VendorDefinition row decides whether costs exist or a currency is in use. names() and message()
 * read a listing's names and the first error message for the assertions.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.ApiCall;
import com.calvodex.servicedesk.TestDatabase;

class CurrencyEntityHandlerTest {

	@BeforeEach
	void currencies() throws Exception {
		// Rows that may refer to currencies, such as history diffs, vendors and purchase orders,
		// are deleted before the currencies themselves. The tests show the sixth column as the
		// base flag and the seventh as the frequent flag.
		TestDatabase.sql("DELETE FROM \"CurrencyHistoryDiff\"", "DELETE FROM \"CurrencyHistory\"", "DELETE FROM \"VendorDefinition\"",
				"DELETE FROM \"PurchaseOrder\"", "DELETE FROM \"Currency\"",
				"INSERT INTO \"Currency\" VALUES (1, 'US Dollar', 'USD', '$', 1.0, TRUE, TRUE), (2, 'Euro', 'EUR', 'E', 0.0, FALSE, FALSE), "
						+ "(3, 'Pound', 'GBP', 'L', 1.3, FALSE, TRUE), (4, 'Rupee', 'INR', 'R', 0.0, FALSE, FALSE)");
		// Marks the Currency table as changed, so cached currency reads see the rows just
		// reloaded.
		CacheManager.getCacheRepository().tableChanged("Currency");
	}

	private static List<String> names(ApiCall call) {
		List<String> names = new ArrayList<>();
		JSONArray list = call.json.getJSONArray("currencies");
		for (int i = 0; i < list.length(); i++) {
			names.add(list.getJSONObject(i).getString("name"));
		}
		return names;
	}

	private static JSONObject currency(long id) throws Exception {
		return admin("GET", "/currencies/" + id, null).json.getJSONObject("currency");
	}

	private static String message(ApiCall call) {
		return call.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	@Test
	void listsFrequentCurrenciesOthersOrAll() throws Exception {
		// With no filter, only frequent currencies are listed, in id order.
		assertEquals(List.of("US Dollar", "Pound"), names(admin("GET", "/currencies", null)));
		assertEquals(List.of("Euro", "Rupee"), names(admin("GET", "/currencies", "{\"list_info\":{\"filter_by\":{\"name\":\"Others\"}}}")));
		// The "All" filter returns all four currencies, with a row_count large enough for one
		// page.
		assertEquals(4, names(admin("GET", "/currencies", "{\"list_info\":{\"filter_by\":{\"name\":\"All\"},\"row_count\":50}}")).size());
	}

	@Test
	void listInfoSearchesSortsAndPages() throws Exception {
		String all = "\"filter_by\":{\"name\":\"All\"}";
		// Sorting descending by name gives US Dollar, Rupee, Pound, Euro. start_index 2 with
		// row_count 2 takes the 2nd and 3rd, so start_index counts from 1 and Euro remains for
		// has_more_rows.
		ApiCall page = admin("GET", "/currencies", "{\"list_info\":{" + all + ",\"sort_field\":\"name\",\"sort_order\":\"desc\","
				+ "\"row_count\":2,\"start_index\":2,\"get_total_count\":true}}");
		assertEquals(List.of("Rupee", "Pound"), names(page));
		JSONObject info = page.json.getJSONObject("list_info");
		assertTrue(info.getBoolean("has_more_rows"));
		assertEquals(4, info.getInt("total_count"));
		// Pound passes with a rate above 1.0, and "usd" matches USD, so "is" ignores case. The two
		// conditions are joined by OR.
		String search = "[{\"field\":\"exchange_rate\",\"condition\":\"greater than\",\"value\":1.0},"
				+ "{\"field\":\"code\",\"condition\":\"is\",\"value\":\"usd\",\"logical_operator\":\"OR\"}]";
		assertEquals(List.of("US Dollar", "Pound"), names(admin("GET", "/currencies", "{\"list_info\":{" + all + ",\"search_criteria\":" + search + "}}")));
		// An unknown sort field is refused with 400.
		ApiCall bad = admin("GET", "/currencies", "{\"list_info\":{\"sort_field\":\"colour\"}}");
		assertEquals(400, bad.status);
	}

	@Test
	void getsTheBaseCurrency() throws Exception {
		assertEquals("US Dollar", admin("GET", "/currencies/get_base_currency", null).json.getJSONObject("get_base_currency").getString("name"));
	}

	@Test
	void changesTheBaseOnlyOnceCostsAreRecorded() throws Exception {
		// With no purchase order recorded, there are no costs, so changing the base is refused.
		ApiCall refused = admin("PUT", "/currencies/3/change_base_currency", "{\"currency\":{\"symbol\":\"GBP\"}}");
		assertEquals(400, refused.status);
		assertTrue(message(refused).contains("costs"));
		assertTrue(currency(1).getBoolean("is_base_currency"));

		TestDatabase.sql("INSERT INTO \"PurchaseOrder\" (\"PURCHASEORDERID\") VALUES (1)");
		assertEquals(200, admin("PUT", "/currencies/3/change_base_currency", "{\"currency\":{\"symbol\":\"GBP\"}}").status);
		JSONObject pound = currency(3);
		assertTrue(pound.getBoolean("is_base_currency"));
		// The new base is set to a rate of 1.0 and takes the symbol from the body. The old base
		// loses the flag, and the global base symbol follows.
		assertEquals(1.0, pound.getDouble("exchange_rate"));
		assertEquals("GBP", pound.getString("symbol"));
		assertFalse(currency(1).getBoolean("is_base_currency"));
		assertEquals("GBP", GlobalConfigUtil.getInstance().getGlobalConfigValue("BASE_CURRENCY_SYMBOL", "CURRENCY"));
	}

	@Test
	void addAndEditMarkFrequentAndAnEditOfTheBasePushesItsSymbol() throws Exception {
		ApiCall added = admin("POST", "/currencies", "{\"currency\":{\"name\":\"Yen\",\"code\":\"JPY\",\"exchange_rate\":150}}");
		assertEquals(150.0, added.json.getJSONObject("currency").getDouble("exchange_rate"));
		// A rate that is not a number is refused.
		assertEquals(400, admin("POST", "/currencies", "{\"currency\":{\"name\":\"Bad\",\"exchange_rate\":\"lots\"}}").status);

		// Giving the Euro a nonzero rate makes it frequent.
		assertTrue(admin("PUT", "/currencies/2", "{\"currency\":{\"exchange_rate\":0.9}}").json.getJSONObject("currency").getBoolean("is_frequent_currency"));
		admin("PUT", "/currencies/1", "{\"currency\":{\"symbol\":\"US$\"}}");
		// Editing the base currency's symbol also updates the global base symbol.
		assertEquals("US$", GlobalConfigUtil.getInstance().getGlobalConfigValue("BASE_CURRENCY_SYMBOL", "CURRENCY"));
	}

	@Test
	void deleteIsRefusedWhileInUseAndOtherwiseKeepsTheCurrencyAsNotFrequent() throws Exception {
		// A vendor now uses the Euro, which puts it in use.
		TestDatabase.sql("INSERT INTO \"VendorDefinition\" (\"VENDORID\", \"CURRENCYID\") VALUES (7, 2)");
		assertEquals(400, admin("DELETE", "/currencies/1", null).status);
		ApiCall used = admin("DELETE", "/currencies/2", null);
		assertEquals("The currency 2 is in use and cannot be deleted", message(used));

		// The Pound is not in use, so deleting it keeps the row but clears its rate to 0.0 and
		// drops the frequent flag.
		assertEquals(200, admin("DELETE", "/currencies/3", null).status);
		JSONObject pound = currency(3);
		assertFalse(pound.getBoolean("is_frequent_currency"));
		assertEquals(0.0, pound.getDouble("exchange_rate"));
	}

	@Test
	void historyLabelsAddAndDeleteByTheZeroRate() throws Exception {
		// Raising the rate from 0.0 counts in the history as an add, and the delete back to 0.0
		// counts as a delete.
		admin("PUT", "/currencies/4", "{\"currency\":{\"exchange_rate\":83.0}}");
		admin("DELETE", "/currencies/4", null);
		JSONArray history = admin("GET", "/currencies/4/history", null).json.getJSONArray("history");
		assertEquals(2, history.length());
		assertEquals("add", history.getJSONObject(0).getString("operation"));
		assertEquals("delete", history.getJSONObject(1).getString("operation"));
	}

	@Test
	void linksAndNonEditableFields() throws Exception {
		JSONObject meta = admin("GET", "/currencies/1", null).json.getJSONObject("meta");
		// On the base currency, the rate cannot be edited and no link is offered. The Pound, below
		// it, has no locked fields.
		assertEquals("[\"exchange_rate\"]", meta.getJSONArray("non_editable_fields").toString());
		assertTrue(meta.getJSONArray("links").isEmpty());
		assertTrue(admin("GET", "/currencies/3", null).json.getJSONObject("meta").getJSONArray("non_editable_fields").isEmpty());
		TestDatabase.sql("INSERT INTO \"PurchaseOrder\" (\"PURCHASEORDERID\") VALUES (1)");
		// Once costs exist, a non-base currency offers change_base_currency as its first link.
		assertEquals("change_base_currency", admin("GET", "/currencies/3", null).json.getJSONObject("meta").getJSONArray("links")
				.getJSONObject(0).getString("name"));
	}

	@Test
	void signInAndRoles() throws Exception {
		// A missing or unknown token gives 401. A requester may read but gets 403 on add.
		assertEquals(401, ApiCall.call("GET", "/currencies", null, null).status);
		assertEquals(401, ApiCall.call("GET", "/currencies", "unknown", null).status);
		assertEquals(200, ApiCall.call("GET", "/currencies", "requester-authtoken", null).status);
		assertEquals(403, ApiCall.call("POST", "/currencies", "requester-authtoken", "{\"currency\":{\"name\":\"X\"}}").status);
	}
}
