/*
 * Drives the asset booking, booking item, purpose and field endpoints end to end through ApiCall
 * against a TestDatabase, and checks the JSON each call returns. A once-per-class setup adds a
 * Branch site, a technician (user 4) mapped only to that site and a second requester (user 5),
 * each with an API key. A per-test setup reloads the booking limits (at most 7 days long, starting
 * 0 to 30 days ahead), product types, products, resources and their sites. book() turns day
 * offsets into epoch times from the current clock, and the small readers (booking, item, message,
 * values, ids) pull out the fields each assertion compares. The asserted asset names and id orders
 * depend on that per-test seed.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.sdpod.v3api.ApiCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.ApiCall;
import com.calvodex.servicedesk.TestDatabase;

/** Asset bookings and their items through the v3 servlet, as the seeded users and two more. */
class AssetBookingHandlerTest {

	/**
	 * Milliseconds in a day; book() scales fractional offsets by it, so 1.5 days becomes
	 * 129_600_000 ms after now.
	 */
	private static final long DAY = 86_400_000L;
	/**
	 * The assertions show this key acting as the user named guest at the Head Office site.
	 */
	private static final String REQUESTER = "requester-authtoken";
	/**
	 * Key that users() maps to user 5, a second requester who competes with REQUESTER for the same
	 * assets.
	 */
	private static final String OTHER = "other-requester-authtoken";
	/**
	 * Key that users() maps to user 4, the technician who is mapped only to site 2.
	 */
	private static final String BRANCH_TECH = "branch-tech-authtoken";

	/**
	 * MERGE upserts by key, so running this setup again finds the rows already present and updates
	 * them instead of failing on duplicates. User 4 becomes help desk crew with role 4 and is
	 * mapped only to site 2, and user 5 is placed in department 1.
	 */
	@BeforeAll
	static void users() throws Exception {
		TestDatabase.sql("MERGE INTO \"SiteDefinition\" (\"SITEID\", \"SITENAME\") VALUES (2, 'Branch')",
				"MERGE INTO \"AaaUser\" VALUES (4, 'branch tech'), (5, 'other guest')",
				"MERGE INTO \"UserDepartment\" VALUES (5, 1)", "MERGE INTO \"HelpDeskCrew\" VALUES (4, TRUE)", "MERGE INTO \"UserSiteMapping\" VALUES (4, 2)",
				"MERGE INTO \"AaaUserRole\" VALUES (4, 4)", "MERGE INTO \"APIKey\" VALUES ('branch-tech-authtoken', 4), ('other-requester-authtoken', 5)");
	}

	/**
	 * The seed gives Head Office (site 1) two loanable projectors (301, 302), one projector that
	 * cannot be loaned (304), one laptop (303), a workstation (306) and a server (307), and puts a
	 * loanable projector (305) at Branch. Product 205 has no resource, so a booking that names it
	 * finds nothing. The summary test reads component types 1 and 2 as Workstation and Server.
	 */
	@BeforeEach
	void assets() throws Exception {
		TestDatabase.clearAssets();
		// Purposes are emptied so the purpose test can add "Training" without meeting one left
		// over from an earlier run. The settings UPDATE also turns booking back on after the test
		// that switches it off.
		TestDatabase.sql("DELETE FROM \"AssetBookingPurpose\"",
				"UPDATE \"AssetBookingSettings\" SET \"ISBOOKINGENABLED\" = TRUE, \"ALLOWEDMAXBOOKINGDAYS\" = 7, \"ADVANCEBOOKINGMINDAYS\" = 0, "
						+ "\"ADVANCEBOOKINGMAXDAYS\" = 30",
				"INSERT INTO \"ComponentType\" (\"COMPONENTTYPEID\", \"COMPONENTTYPENAME\") VALUES (101, 'Projector'), (102, 'Laptop')",
				"INSERT INTO \"ComponentDefinition\" VALUES (201, 'Epson X1', 101), (202, 'ThinkPad', 102), (203, 'Optiplex', 1), (204, 'PowerEdge', 2), "
						+ "(205, 'BenQ', 101)",
				"INSERT INTO \"Resources\" (\"RESOURCEID\", \"RESOURCENAME\", \"COMPONENTID\", \"ISLOANABLE\") VALUES (301, 'PRJ-1', 201, TRUE), (302, 'PRJ-2', 201, TRUE), (303, 'LAP-1', 202, TRUE), "
						+ "(304, 'PRJ-3', 201, FALSE), (305, 'PRJ-B', 201, TRUE), (306, 'WS-1', 203, TRUE), (307, 'SRV-1', 204, TRUE)",
				"INSERT INTO \"ResourceLocation\" VALUES (301, 1), (302, 1), (303, 1), (304, 1), (305, 2), (306, 1), (307, 1)",
				"INSERT INTO \"SystemInfo\" (\"WORKSTATIONID\", \"ISSERVER\") VALUES (306, FALSE), (307, TRUE)");
		// Marks the settings table as changed in the cache, so the handler reads the limits just
		// written rather than a row cached earlier.
		CacheManager.getCacheRepository().tableChanged("AssetBookingSettings");
	}

	/**
	 * Builds a one-item array. For example, items("Projector", 2) gives
	 * [{"product_type":{"name":"Projector"},"total_count":2}].
	 */
	private static String items(String type, int count) {
		return "[{\"product_type\":{\"name\":\"" + type + "\"},\"total_count\":" + count + "}]";
	}

	/** A booking from now + the days given, with the items. */
	private static ApiCall book(String token, double fromDay, double toDay, String items) throws Exception {
		// The clock is read once so that both ends share one base. For example, fromDay 1 and
		// toDay 2 give now+86_400_000 and now+172_800_000, wrapped as {"value": ...}.
		long now = System.currentTimeMillis();
		return call("POST", "/asset_bookings", token, "{\"asset_booking\":{\"start_time\":{\"value\":" + (now + (long) (fromDay * DAY))
				+ "},\"end_time\":{\"value\":" + (now + (long) (toDay * DAY)) + "},\"booking_items\":" + items + "}}");
	}

	private static JSONObject booking(ApiCall call) {
		return call.json.getJSONObject("asset_booking");
	}

	private static String id(ApiCall call) {
		return booking(call).getString("id");
	}

	/**
	 * Index follows the order in which the items were posted, which the cancel and history tests
	 * rely on.
	 */
	private static JSONObject item(ApiCall call, int index) {
		return booking(call).getJSONArray("booking_items").getJSONObject(index);
	}

	/**
	 * Reads only the first message of response_status, which is where the refusals asserted here
	 * put their text.
	 */
	private static String message(ApiCall call) {
		return call.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	/**
	 * Objects such as {"name":"PRJ-1"} reduce to their name, and any other value goes through
	 * String.valueOf, so numeric ids and strings compare as strings. The list keeps the response
	 * order.
	 */
	private static List<String> values(JSONArray list, String key) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) {
			Object value = list.getJSONObject(i).get(key);
			values.add(value instanceof JSONObject ? ((JSONObject) value).getString("name") : String.valueOf(value));
		}
		return values;
	}

	/**
	 * The plural names the array key of the listing, for example "asset_bookings" or
	 * "booking_items". The input may be null for an unfiltered list.
	 */
	private static List<String> ids(String token, String path, String input, String plural) throws Exception {
		return values(call("GET", path, token, input).json.getJSONArray(plural), "id");
	}

	/**
	 * The first booking takes both loanable Head Office projectors. PRJ-3 cannot be loaned and
	 * PRJ-B sits at Branch, so neither is offered.
	 */
	@Test
	void addsABookingAndReservesFreeLoanableAssetsOfItsSite() throws Exception {
		ApiCall added = book(REQUESTER, 1, 2, items("Projector", 2));
		assertEquals(200, added.status);
		assertEquals("guest", booking(added).getJSONObject("user").getString("name"));
		assertEquals("Head Office", booking(added).getJSONObject("site").getString("name"));
		assertEquals("Open", booking(added).getJSONObject("status").getString("internal_name"));
		assertEquals(List.of("PRJ-1", "PRJ-2"), values(item(added, 0).getJSONArray("booked_assets"), "asset"));

		// The window from 1.5 to 3 days overlaps the first booking's window from 1 to 2 days,
		// which leaves no projector free.
		ApiCall taken = book(OTHER, 1.5, 3, items("Projector", 1));
		assertEquals(400, taken.status);
		assertEquals("Not enough loanable assets are free for this booking", message(taken));
		// A window from 3 to 4 days does not overlap, so the first projector by id is picked
		// again.
		assertEquals(List.of("PRJ-1"), values(item(book(OTHER, 3, 4, items("Projector", 1)), 0).getJSONArray("booked_assets"), "asset"));
	}

	@Test
	void validatorRefusesSpanLeadTimeCountsAndBadItems() throws Exception {
		// From day 1 to day 9 spans 8 days, one more than the limit of 7.
		assertEquals("A booking may last at most 7 days", message(book(REQUESTER, 1, 9, items("Laptop", 1))));
		// A start 0.1 day in the past falls below the minimum lead time of 0 days.
		assertEquals("A booking must start at least 0 days from now", message(book(REQUESTER, -0.1, 1, items("Laptop", 1))));
		assertEquals("A booking must start within 30 days from now", message(book(REQUESTER, 31, 32, items("Laptop", 1))));
		// A count of 101 is one over the per-item cap of 100 assets.
		assertEquals("An item may book at most 100 assets", message(book(REQUESTER, 1, 2, items("Laptop", 101))));
		assertEquals("Give a product type", message(book(REQUESTER, 1, 2, "[{\"total_count\":1}]")));
		// Product 202 is the ThinkPad, whose type is Laptop, so it cannot narrow a Projector item.
		assertEquals("The criteria do not fit the product type",
				message(book(REQUESTER, 1, 2, "[{\"product_type\":{\"name\":\"Projector\"},\"total_count\":1,\"criteria\":{\"product\":{\"id\":202}}}]")));
		// Product 205 fits Projector, but no resource uses it, so validation passes and allocation
		// fails.
		ApiCall picked = book(REQUESTER, 1, 2, "[{\"product_type\":{\"name\":\"Projector\"},\"total_count\":1,\"criteria\":{\"product\":{\"id\":205}}}]");
		assertEquals("Not enough loanable assets are free for this booking", message(picked));
	}

	@Test
	void listsBookingsByStatusFilter() throws Exception {
		String open = id(book(REQUESTER, 1, 2, items("Laptop", 1)));
		String canceled = id(book(REQUESTER, 3, 4, items("Laptop", 1)));
		String loaned = id(book(REQUESTER, 5, 6, items("Laptop", 1)));
		// The statuses are set in the database so that there is one booking each for ids 1, 2 and
		// 3. Going by the test's names, 2 is canceled and 3 is loaned out.
		TestDatabase.sql("UPDATE \"AssetBooking\" SET \"STATUSID\" = 2 WHERE \"BOOKINGID\" = " + canceled,
				"UPDATE \"AssetBooking\" SET \"STATUSID\" = 3 WHERE \"BOOKINGID\" = " + loaned);
		// With no filter, and with "all", every booking comes back in creation order.
		assertEquals(List.of(open, canceled, loaned), ids(REQUESTER, "/asset_bookings", null, "asset_bookings"));
		assertEquals(List.of(open, canceled, loaned), ids(REQUESTER, "/asset_bookings", "{\"list_info\":{\"filter_by\":{\"name\":\"all\"}}}", "asset_bookings"));
		assertEquals(List.of(open), ids(REQUESTER, "/asset_bookings", "{\"list_info\":{\"filter_by\":{\"name\":\"PENDING\"}}}", "asset_bookings"));
		// "mine" returns the bookings in statuses 1 and 3 but leaves out status 2.
		assertEquals(List.of(open, loaned), ids(REQUESTER, "/asset_bookings", "{\"list_info\":{\"filter_by\":{\"name\":\"mine\"}}}", "asset_bookings"));
	}

	@Test
	void cancelsAndMarksItemsReadyAndListsTheItemsOfABooking() throws Exception {
		// The first and third items are projectors and draw PRJ-1 and PRJ-2 in that order. The
		// laptop between them takes LAP-1.
		ApiCall added = book(REQUESTER, 1, 2, "[{\"product_type\":{\"name\":\"Projector\"},\"total_count\":1},"
				+ "{\"product_type\":{\"name\":\"Laptop\"},\"total_count\":1},{\"product_type\":{\"name\":\"Projector\"},\"total_count\":1}]");
		String first = item(added, 0).getString("id");
		String second = item(added, 1).getString("id");
		String third = item(added, 2).getString("id");
		String items = "/asset_bookings/" + id(added) + "/booking_items";

		assertEquals(200, call("PUT", "/booking_items/" + first + "/cancel", REQUESTER, "{\"comments\":\"not needed\"}").status);
		// The default item list leaves out canceled items.
		assertEquals(List.of(second, third), ids(REQUESTER, items, null, "booking_items"));
		assertEquals(List.of(first), ids(REQUESTER, items, "{\"list_info\":{\"filter_by\":{\"name\":\"canceled\"}}}", "booking_items"));
		// "Open" is not accepted as an item filter, and the call is refused with 400.
		assertEquals(400, call("GET", items, REQUESTER, "{\"list_info\":{\"filter_by\":{\"name\":\"Open\"}}}").status);
		// Cancelling an item that is already canceled is refused.
		assertEquals(400, call("PUT", "/booking_items/" + first + "/cancel", REQUESTER, "{}").status);
		// Cancelling the first item released PRJ-1, so another user's overlapping booking can take
		// it.
		assertEquals(List.of("PRJ-1"), values(item(book(OTHER, 1, 2, items("Projector", 1)), 0).getJSONArray("booked_assets"), "asset"));

		// A requester may not mark an item ready. The bulk form below takes an array of ids in the
		// body instead of an id in the path.
		assertEquals(403, call("PUT", "/booking_items/" + second + "/mark_as_ready", REQUESTER, "{}").status);
		assertEquals(200, admin("PUT", "/booking_items/mark_as_ready", "{\"ids\":[" + second + "," + third + "]}").status);
		JSONArray statuses = call("GET", items, REQUESTER, null).json.getJSONArray("booking_items");
		assertEquals(List.of("Ready For Pickup", "Ready For Pickup"), values(statuses, "status"));
		// After the bulk cancel, no item is left in the default list.
		assertEquals(200, admin("PUT", "/booking_items/cancel", "{\"ids\":[" + second + "," + third + "]}").status);
		assertEquals(List.of(), ids(REQUESTER, items, null, "booking_items"));
	}

	@Test
	void reschedulesOnlyWithinTheSettings() throws Exception {
		String id = id(book(REQUESTER, 1, 2, items("Laptop", 1)));
		// The same now goes into the request and the expected start time, so the string comparison
		// at the next check matches to the millisecond.
		long now = System.currentTimeMillis();
		String later = "{\"start_time\":{\"value\":" + (now + 3 * DAY) + "},\"end_time\":{\"value\":" + (now + 4 * DAY) + "}}";
		ApiCall moved = admin("PUT", "/asset_bookings/" + id + "/reschedule", later);
		assertEquals("The booking is rescheduled", message(moved));
		assertEquals(String.valueOf(now + 3 * DAY),
				admin("GET", "/asset_bookings/" + id, null).json.getJSONObject("asset_booking").getJSONObject("start_time").getString("value"));

		// From day 3 to day 11 is 8 days, over the limit of 7.
		String tooLong = "{\"start_time\":{\"value\":" + (now + 3 * DAY) + "},\"end_time\":{\"value\":" + (now + 11 * DAY) + "}}";
		assertEquals("A booking may last at most 7 days", message(admin("PUT", "/asset_bookings/" + id + "/reschedule", tooLong)));
		String tooFar = "{\"start_time\":{\"value\":" + (now + 31 * DAY) + "},\"end_time\":{\"value\":" + (now + 32 * DAY) + "}}";
		assertEquals("A booking must start within 30 days from now", message(admin("PUT", "/asset_bookings/" + id + "/reschedule", tooFar)));
		// An end time is required, so a body with only start_time is refused.
		assertEquals(400, admin("PUT", "/asset_bookings/" + id + "/reschedule", "{\"start_time\":{\"value\":" + now + "}}").status);

		// Laptop 303 is the only laptop, so this booking for days 5 to 6 holds it. Moving the
		// first booking onto the same window then clashes.
		book(OTHER, 5, 6, items("Laptop", 1));
		String clash = "{\"start_time\":{\"value\":" + (now + 5 * DAY) + "},\"end_time\":{\"value\":" + (now + 6 * DAY) + "}}";
		assertEquals("Another booking holds the booked assets in that time", message(admin("PUT", "/asset_bookings/" + id + "/reschedule", clash)));
	}

	@Test
	void getsABookingWithItsLinksAndTheMeta() throws Exception {
		String id = id(book(REQUESTER, 1, 2, items("Laptop", 1)));
		JSONArray adminLinks = admin("GET", "/asset_bookings/" + id, null).json.getJSONObject("meta").getJSONArray("links");
		// The administrator sees both links, in this order, and each link carries a key such as
		// "booking.reschedule".
		assertEquals(List.of("reschedule", "email_user"), values(adminLinks, "name"));
		assertEquals("booking.reschedule", adminLinks.getJSONObject(0).getString("key"));
		assertEquals(List.of("reschedule"), values(call("GET", "/asset_bookings/" + id, REQUESTER, null).json.getJSONObject("meta").getJSONArray("links"), "name"));
		TestDatabase.sql("UPDATE \"AssetBooking\" SET \"STATUSID\" = 2 WHERE \"BOOKINGID\" = " + id);
		// Once the status is 2, the booking offers no links.
		assertEquals(List.of(), values(call("GET", "/asset_bookings/" + id, REQUESTER, null).json.getJSONObject("meta").getJSONArray("links"), "name"));

		JSONObject fields = admin("GET", "/asset_bookings/_metainfo", null).json.getJSONObject("_metainfo").getJSONObject("fields");
		assertTrue(fields.getJSONObject("product_type").getBoolean("searchable"));
		assertFalse(fields.getJSONObject("start_time").has("searchable"));
	}

	@Test
	void summarizesLoanableAssetsOfTheUsersSiteByProductType() throws Exception {
		JSONArray summary = call("GET", "/asset_bookings/get_asset_summary", REQUESTER, null).json.getJSONArray("assets");
		List<String> counts = new ArrayList<>();
		for (int i = 0; i < summary.length(); i++) {
			counts.add(summary.getJSONObject(i).getJSONObject("product_type").getString("name") + "=" + summary.getJSONObject(i).getLong("id:count"));
		}
		// Projector counts 2 because only PRJ-1 and PRJ-2 are loanable at Head Office. The order
		// of the types is asserted exactly.
		assertEquals(List.of("Projector=2", "Laptop=1", "Workstation=1", "Server=1"), counts);
	}

	@Test
	void allowsOnlyLoanableProductTypesOfTheSiteAndAnOpenStatusOnAdd() throws Exception {
		JSONArray types = call("GET", "/booking_items/_allowed_values", REQUESTER, "{\"field\":\"product_type\"}").json.getJSONArray("_allowed_values");
		assertEquals(List.of("Workstation", "Server", "Projector", "Laptop"), values(types, "name"));
		// With LAP-1 and SRV-1 no longer loanable, Laptop and Server disappear from the allowed
		// product types.
		TestDatabase.sql("UPDATE \"Resources\" SET \"ISLOANABLE\" = FALSE WHERE \"RESOURCEID\" IN (303, 307)");
		types = call("GET", "/booking_items/_allowed_values", REQUESTER, "{\"field\":\"product_type\"}").json.getJSONArray("_allowed_values");
		assertEquals(List.of("Workstation", "Projector"), values(types, "name"));

		long now = System.currentTimeMillis();
		// Sets the status to Canceled on add. The refusal names "status" as its field.
		ApiCall canceled = call("POST", "/asset_bookings", REQUESTER, "{\"asset_booking\":{\"status\":{\"internal_name\":\"Canceled\"},\"start_time\":"
				+ (now + DAY) + ",\"end_time\":" + (now + 2 * DAY) + ",\"booking_items\":" + items("Projector", 1) + "}}");
		assertEquals(400, canceled.status);
		assertEquals("status", canceled.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		// The only laptop cannot be loaned now, so the laptop booking fails.
		assertEquals(400, book(REQUESTER, 1, 2, items("Laptop", 1)).status);
	}

	@Test
	void scopesBookingsToTheirUserOrTheTechniciansSites() throws Exception {
		String mine = id(book(REQUESTER, 1, 2, items("Laptop", 1)));
		String theirs = id(book(OTHER, 1, 2, items("Projector", 1)));
		// Moving this booking to Branch takes it out of the requester's listing and puts it in the
		// Branch technician's.
		TestDatabase.sql("UPDATE \"AssetBooking\" SET \"SITEID\" = 2 WHERE \"BOOKINGID\" = " + theirs);
		assertEquals(List.of(mine), ids(REQUESTER, "/asset_bookings", null, "asset_bookings"));
		assertEquals(403, call("GET", "/asset_bookings/" + theirs, REQUESTER, null).status);
		assertEquals(403, call("PUT", "/booking_items/" + item(admin("GET", "/asset_bookings/" + theirs, null), 0).getString("id") + "/cancel", REQUESTER,
				"{}").status);
		// The administrator lists bookings at both sites, in creation order.
		assertEquals(List.of(mine, theirs), ids("administrator-authtoken", "/asset_bookings", null, "asset_bookings"));
		assertEquals(List.of(theirs), ids(BRANCH_TECH, "/asset_bookings", null, "asset_bookings"));
		assertEquals(200, call("GET", "/asset_bookings/" + theirs, BRANCH_TECH, null).status);
		assertEquals(403, call("GET", "/asset_bookings/" + mine, BRANCH_TECH, null).status);
	}

	@Test
	void refusesBookingWorkWhileBookingIsOff() throws Exception {
		String id = id(book(REQUESTER, 1, 2, items("Laptop", 1)));
		// Booking is switched off through the settings endpoint. The next test's setup switches it
		// back on and clears the settings cache.
		admin("PUT", "/booking_settings/1", "{\"booking_settings\":{\"is_booking_enabled\":false}}");
		assertEquals(403, book(REQUESTER, 1, 2, items("Projector", 1)).status);
		assertEquals(403, call("GET", "/asset_bookings/get_asset_summary", REQUESTER, null).status);
		ApiCall moved = admin("PUT", "/asset_bookings/" + id + "/reschedule", "{}");
		assertEquals("Asset booking is turned off", message(moved));
		// While booking is off, the reschedule link is not offered.
		assertFalse(values(admin("GET", "/asset_bookings/" + id, null).json.getJSONObject("meta").getJSONArray("links"), "name").contains("reschedule"));
	}

	@Test
	void addsAndEditsBookingPurposesWithUniqueNamesOfTwoOrMoreCharacters() throws Exception {
		assertEquals(403, call("POST", "/booking_purposes", REQUESTER, "{\"booking_purpose\":{\"name\":\"Training\"}}").status);
		// " a " is three characters as sent but is still refused, so the length check counts the
		// trimmed name.
		assertEquals("Give at least 2 characters", message(admin("POST", "/booking_purposes", "{\"booking_purpose\":{\"name\":\" a \"}}")));
		String id = admin("POST", "/booking_purposes", "{\"booking_purpose\":{\"name\":\"Training\"}}").json.getJSONObject("booking_purpose").getString("id");
		// Differs from "Training" only in case and is refused, so names are compared without
		// regard to case.
		ApiCall duplicate = admin("POST", "/booking_purposes", "{\"booking_purpose\":{\"name\":\"training\"}}");
		assertEquals("A booking purpose of this name exists", message(duplicate));
		assertEquals("Training day", admin("PUT", "/booking_purposes/" + id, "{\"booking_purpose\":{\"name\":\"Training day\"}}").json
				.getJSONObject("booking_purpose").getString("name"));
		// Saving under its own current name is not taken as a duplicate.
		assertEquals(200, admin("PUT", "/booking_purposes/" + id, "{\"booking_purpose\":{\"name\":\"Training day\",\"description\":\"x\"}}").status);
	}

	@Test
	void showsEachBookingFieldWithTheLabelOfTheAssetField() throws Exception {
		ApiCall field = admin("POST", "/booking_fields", "{\"booking_field\":{\"product_type\":{\"name\":\"Projector\"},\"group_name\":\"asset\",\"field_name\":\"product\"}}");
		// The display name is the asset field's label, "Product" for the field "product".
		assertEquals("Product", field.json.getJSONObject("booking_field").getString("display_name"));
		admin("POST", "/booking_fields", "{\"booking_field\":{\"product_type\":{\"name\":\"Projector\"},\"group_name\":\"asset\",\"field_name\":\"colour\"}}");
		// "colour" has no asset field label and shows an empty display name. The fields are listed
		// in the order they were added.
		assertEquals(List.of("Product", ""), values(admin("GET", "/booking_fields", null).json.getJSONArray("booking_fields"), "display_name"));
		assertEquals(403, call("POST", "/booking_fields", REQUESTER, "{\"booking_field\":{\"group_name\":\"asset\"}}").status);
	}

	@Test
	void historyShowsEachStepWithItsLabelAndTheItemDiffs() throws Exception {
		ApiCall added = book(REQUESTER, 1, 2, "[{\"product_type\":{\"name\":\"Projector\"},\"total_count\":1},{\"product_type\":{\"name\":\"Laptop\"},\"total_count\":1}]");
		long now = System.currentTimeMillis();
		admin("PUT", "/asset_bookings/" + id(added) + "/reschedule", "{\"start_time\":{\"value\":" + (now + 3 * DAY) + "},\"end_time\":{\"value\":" + (now + 4 * DAY) + "}}");
		admin("PUT", "/booking_items/" + item(added, 0).getString("id") + "/cancel", "{\"comments\":\"not needed\"}");
		admin("PUT", "/booking_items/" + item(added, 1).getString("id") + "/mark_as_ready", "{}");
		JSONArray history = admin("GET", "/asset_bookings/" + id(added) + "/history", null).json.getJSONArray("history");
		// The log holds one "add" entry for the booking, one per item, then one for each later
		// action in the order it was done.
		assertEquals(List.of("add", "booking_item_add", "booking_item_add", "Rescheduled", "Canceled", "Ready For Pickup"), values(history, "operation"));
		assertEquals(List.of("Created", "Booking item added", "Booking item added", "Rescheduled", "Canceled", "Ready for pickup"),
				values(history, "operation_display_value"));
		// Entry 4 is the cancel, and it keeps the comment sent with it.
		assertEquals("not needed", history.getJSONObject(4).getString("description"));
		List<String> itemDiff = new ArrayList<>();
		// Entry 1 is the Projector item's add. The item diff uses the uppercase column names COUNT
		// and ASSETID.
		JSONArray diff = history.getJSONObject(1).getJSONArray("diff");
		for (int i = 0; i < diff.length(); i++) {
			itemDiff.add(diff.getJSONObject(i).getJSONObject("field").getString("name") + "=" + diff.getJSONObject(i).get("current_value"));
		}
		// containsAll leaves room for other diff fields, and the joined list is shown if the check
		// fails.
		assertTrue(itemDiff.containsAll(List.of("product_type_display_value=Projector", "COUNT=1", "ASSETID=PRJ-1")), itemDiff.toString());
		// The reschedule diff lists end_time before start_time.
		assertEquals(List.of("end_time", "start_time"), values(history.getJSONObject(3).getJSONArray("diff"), "field"));
	}
}
