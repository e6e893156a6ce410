/*
 * Drives the product-type and CI-type endpoints of the v3 API through admin calls and checks their
 * JSON replies against a seeded database. Before each test, assets and purchases are cleared and
 * three component types are inserted. Type 111 ends up with one product and one asset, 112 with
 * one product and no asset, and 113, whose third column is FALSE, with neither. Most tests reduce
 * a reply either to its ordered list of names or to its first status message. Their assertions
 * rely on the built-in types, listed first as Workstation, Server, Smart Phone and Tablet, staying
 * ahead of the seeded ones.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.ApiCall;
import com.calvodex.servicedesk.TestDatabase;

/** Product types and CI types through the v3 servlet. */
class ProductTypeEntityHandlerTest {

	/**
	 * Runs before every test, so each one sees the same three types no matter what earlier tests
	 * added, hid or deleted.
	 */
	@BeforeEach
	void types() throws Exception {
		// Assets go first because the Resources and ComponentDefinition rows inserted next refer
		// to types that must not already exist.
		TestDatabase.clearAssets();
		// Purchase rows are emptied so a leftover order or request cannot make a delete below
		// refuse. Definition 221 gives type 111 a product and resource 331 gives it an asset,
		// which the dependency count later expects as 1 and 1.
		sql("DELETE FROM \"PurchaseOrder\"", "DELETE FROM \"PurchaseRequest\"",
				"INSERT INTO \"ComponentType\" VALUES (111, 'Projector', TRUE, 1, 1, NULL), (112, 'Chair', TRUE, 1, 2, NULL), (113, 'Old', FALSE, 1, 1, NULL)",
				"INSERT INTO \"ComponentDefinition\" VALUES (221, 'Epson X1', 111), (222, 'Office chair', 112)",
				"INSERT INTO \"Resources\" (\"RESOURCEID\", \"RESOURCENAME\", \"COMPONENTID\") VALUES (331, 'PRJ-1', 221)");
	}

	/**
	 * Keeps the reply's order, so assertions compare exact sequences; an empty array gives an
	 * empty list.
	 */
	private static List<String> names(JSONArray list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) {
			names.add(list.getJSONObject(i).getString("name"));
		}
		return names;
	}

	/**
	 * Reads the first message of response_status; a reply without one throws, which fails the
	 * test.
	 */
	private static String message(ApiCall call) {
		return call.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	@Test
	void addsGetsAndListsProductTypesWithTheirDefaultFlags() throws Exception {
		// Only a name and a category are posted, yet the reply carries type Asset, so the server
		// fills the type when it is absent.
		JSONObject added = admin("POST", "/product_types", "{\"product_type\":{\"name\":\"Slate\",\"category\":{\"name\":\"IT\"}}}").json
				.getJSONObject("product_type");
		assertEquals("Asset", added.getJSONObject("type").getString("name"));
		JSONObject workstation = admin("GET", "/product_types/1", null).json.getJSONObject("product_type");
		assertTrue(workstation.getBoolean("is_default"));
		assertTrue(workstation.getBoolean("prominent"));
		JSONObject tablet = admin("GET", "/product_types/" + added.getString("id"), null).json.getJSONObject("product_type");
		assertFalse(tablet.getBoolean("is_default"));
		// A new type has no prominent key at all rather than a false one.
		assertFalse(tablet.has("prominent"));
		// Asking for only the name field leaves is_default out of list rows, as checked below. A
		// row_count of 50 leaves room for all eight types: four built-in, three seeded in id
		// order, then the one just added.
		JSONArray listed = admin("GET", "/product_types", "{\"list_info\":{\"row_count\":50,\"fields_required\":[\"name\"]}}").json.getJSONArray("product_types");
		assertEquals(List.of("Workstation", "Server", "Smart Phone", "Tablet", "Projector", "Chair", "Old", "Slate"), names(listed));
		assertFalse(listed.getJSONObject(0).has("is_default"));
	}

	@Test
	void locksTypeAndCategoryOfBuiltInTypes() throws Exception {
		ApiCall built = admin("GET", "/product_types/1", null);
		// Built-in type 1 reports type and category as non-editable, in that order.
		assertEquals(List.of("type", "category"), built.json.getJSONObject("meta").getJSONArray("non_editable_fields").toList());
		ApiCall locked = admin("PUT", "/product_types/1", "{\"product_type\":{\"category\":{\"name\":\"Non-IT\"}}}");
		// Changing a locked field of a built-in type answers with status code 4009, while an icon
		// change on the same type still succeeds with 200.
		assertEquals(4009, locked.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		assertEquals(200, admin("PUT", "/product_types/1", "{\"product_type\":{\"icon_name\":\"desktop\"}}").status);
		// Seeded type 112 is not built-in, so both its category and its type can be changed in one
		// PUT.
		assertEquals("Non-IT", admin("PUT", "/product_types/112", "{\"product_type\":{\"category\":{\"name\":\"Non-IT\"},\"type\":{\"name\":\"Component\"}}}").json
				.getJSONObject("product_type").getJSONObject("category").getString("name"));
	}

	@Test
	void deletesAnUnusedTypeHidesOneWithProductsAndRefusesOneInPurchases() throws Exception {
		// A type with no products is removed outright, so reading it afterwards gives 404.
		JSONObject unused = admin("POST", "/product_types", "{\"product_type\":{\"name\":\"Slate\"}}").json.getJSONObject("product_type");
		assertEquals(200, admin("DELETE", "/product_types/" + unused.getString("id"), null).status);
		assertEquals(404, admin("GET", "/product_types/" + unused.getString("id"), null).status);

		// Type 111 has a product, so the delete succeeds with 200 but only hides it. History
		// records this as an edit of is_visible from true to false, and a second delete returns
		// the already-hidden message.
		assertEquals(200, admin("DELETE", "/product_types/111", null).status);
		assertFalse(admin("GET", "/product_types/111", null).json.getJSONObject("product_type").getBoolean("is_visible"));
		JSONObject hidden = admin("GET", "/product_types/111/history", null).json.getJSONArray("history").getJSONObject(0);
		assertEquals("edit", hidden.getString("operation"));
		assertEquals("is_visible:true>false", hidden.getJSONArray("diff").getJSONObject(0).getJSONObject("field").getString("name") + ":"
				+ hidden.getJSONArray("diff").getJSONObject(0).getString("previous_value") + ">" + hidden.getJSONArray("diff").getJSONObject(0).getString("current_value"));
		assertEquals("This product type is hidden already and products of it remain", message(admin("DELETE", "/product_types/111", null)));

		// The order item points at definition 222, so type 112 is refused through its product; the
		// message names a product of this type.
		sql("INSERT INTO \"PurchaseOrder\" (\"PURCHASEORDERID\") VALUES (601)", "INSERT INTO \"PurchaseOrderItem\" (\"ITEMID\", \"PURCHASEORDERID\", \"COMPONENTID\") VALUES (611, 601, 222)");
		assertEquals("A product of this type is in a purchase order or request", message(admin("DELETE", "/product_types/112", null)));
		// The order item is cleared first, so the next refusal can only come from the request
		// item, which names type 112 directly and gives a different message.
		sql("DELETE FROM \"PurchaseOrderItem\"", "INSERT INTO \"PurchaseRequest\" (\"REQUESTID\") VALUES (701)",
				"INSERT INTO \"PurchaseRequestItem\" (\"ITEMID\", \"REQUESTID\", \"COMPONENTTYPEID\") VALUES (711, 701, 112)");
		assertEquals("This product type is in a purchase order or request", message(admin("DELETE", "/product_types/112", null)));
		// Purchases are emptied so nothing of the purchase check is left when built-in type 1 is
		// tried; its refusal is its own.
		sql("DELETE FROM \"PurchaseRequestItem\"", "DELETE FROM \"PurchaseRequest\"");
		assertEquals("This product type can't be deleted", message(admin("DELETE", "/product_types/1", null)));
	}

	@Test
	void countsDependenciesAndOffersOnlyVisibleTypesAndNoSoftware() throws Exception {
		// Type 111 counts one asset (resource 331) and one product (definition 221).
		assertEquals("{\"assets_count\":1,\"products_count\":1}",
				admin("GET", "/product_types/111/get_dependencies_count", null).json.getJSONObject("get_dependencies_count").toString());
		// Type 113 is left out of the values offered for a product, and a product posted with it
		// is refused with 400.
		assertEquals(List.of("Workstation", "Server", "Smart Phone", "Tablet", "Projector", "Chair"),
				names(admin("GET", "/products/_allowed_values", "{\"field\":\"product_type\"}").json.getJSONArray("_allowed_values")));
		// Only Asset, Component and Consumable are offered as types.
		assertEquals(List.of("Asset", "Component", "Consumable"),
				names(admin("GET", "/product_types/_allowed_values", "{\"field\":\"type\"}").json.getJSONArray("_allowed_values")));
		assertEquals(400, admin("POST", "/products", "{\"product\":{\"name\":\"Gone\",\"product_type\":{\"id\":113}}}").status);
		assertTrue(admin("GET", "/product_types/_metainfo", null).json.getJSONObject("_metainfo").getJSONObject("fields").has("category"));
	}

	@Test
	void getsAndListsCiTypesWithTheirInternalName() throws Exception {
		// Built-in CI type 3 carries an internal name, and its parent is reported by name.
		JSONObject server = admin("GET", "/ci_types/3", null).json.getJSONObject("ci_type");
		assertEquals("Server", server.getString("internal_name"));
		assertEquals("Workstation", server.getJSONObject("parent").getString("name"));
		admin("POST", "/ci_types", "{\"ci_type\":{\"name\":\"Printer\",\"parent\":{\"name\":\"Asset\"}}}");
		JSONArray types = admin("GET", "/ci_types", "{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"is\",\"value\":\"Printer\"}}}").json
				.getJSONArray("ci_types");
		// A CI type created through the API has a null internal name. It is deleted at the end so
		// a later run's search for Printer does not find two.
		assertTrue(types.getJSONObject(0).isNull("internal_name"));
		admin("DELETE", "/ci_types/" + types.getJSONObject(0).getString("id"), null);
	}
}
