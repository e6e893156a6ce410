/*
 * Checks asset loans through the v3 API as the administrator. Each test starts from five seeded
 * resources: 341 and 342 loanable at site 1, 343 loanable at site 2, 344 not loanable, and 345 of
 * a second component type. loan builds a three-day loan to user 2 from now, message reads the
 * first response message, and extend moves a loan's extended_to. On these the tests check
 * refusals, what a new loan returns, extending, expiry, closing and loans made from a booking.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.ApiCall;
import com.calvodex.servicedesk.TestDatabase;

/** Asset loans through the v3 servlet: loanable assets of one site; extend, expire and close. */
class AssetLoanBeanValidatorTest {

	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86_400_000L;

	@BeforeEach
	void assets() throws Exception {
		TestDatabase.clearAssets();
		// Every resource is in state 2 and placed through ResourceLocation; only 343 is at site 2.
		sql("MERGE INTO \"SiteDefinition\" (\"SITEID\", \"SITENAME\") VALUES (2, 'Branch')",
				"INSERT INTO \"ComponentType\" VALUES (121, 'Projector', TRUE, 1, 1, NULL), (122, 'Lamp', TRUE, 2, 1, NULL)",
				"INSERT INTO \"ComponentDefinition\" VALUES (231, 'Epson X1', 121), (232, 'Spare lamp', 122)",
				"INSERT INTO \"Resources\" (\"RESOURCEID\", \"RESOURCENAME\", \"COMPONENTID\", \"ISLOANABLE\", \"RESOURCESTATEID\") VALUES "
						+ "(341, 'PRJ-1', 231, TRUE, 2), (342, 'PRJ-2', 231, TRUE, 2), (343, 'PRJ-B', 231, TRUE, 2), (344, 'PRJ-N', 231, FALSE, 2), "
						+ "(345, 'LAMP', 232, TRUE, 2)",
				"INSERT INTO \"ResourceLocation\" VALUES (341, 1), (342, 1), (343, 2), (344, 1), (345, 1)");
	}

	private static ApiCall loan(long... assets) throws Exception {
		long now = System.currentTimeMillis();
		JSONArray loaned = new JSONArray();
		for (long asset : assets) {
			loaned.put(new JSONObject().put("asset", new JSONObject().put("id", asset)));
		}
		// Starts at the current time, ends three days later, and carries the comment 'event'.
		return admin("POST", "/asset_loans", new JSONObject().put("asset_loan", new JSONObject().put("loaned_to", new JSONObject().put("id", 2))
				.put("start_time", now).put("end_time", now + 3 * DAY).put("comments", "event").put("loaned_assets", loaned)).toString());
	}

	private static String message(ApiCall call) {
		return call.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	private static JSONObject extend(String id, long to) throws Exception {
		return admin("PUT", "/asset_loans/" + id, "{\"asset_loan\":{\"extended_to\":{\"value\":" + to + "}}}").json;
	}

	@Test
	void lendsLoanableAssetsOfOneSiteAndNothingElse() throws Exception {
		// These refusals come before any loan is made, so 341 and 342 are still free for the loan
		// below.
		assertEquals("The assets of a loan must be of one site", message(loan(341, 343)));
		assertEquals("An asset given is not loanable, or is on loan", message(loan(344)));
		assertEquals("Only assets can be loaned", message(loan(345)));
		// A new loan reports its assets' site, starts with extended_to equal to end_time, and
		// copies its comments to each loaned asset.
		JSONObject lent = loan(341, 342).json.getJSONObject("asset_loan");
		assertEquals("Head Office", lent.getJSONObject("site").getString("name"));
		assertEquals(lent.getJSONObject("end_time").toString(), lent.getJSONObject("extended_to").toString());
		assertEquals("event", lent.getJSONArray("loaned_assets").getJSONObject(1).getString("comments"));
		// 342 is now on loan, so lending it again gets the same message as a non-loanable asset.
		assertEquals("An asset given is not loanable, or is on loan", message(loan(342)));
	}

	@Test
	void extendsAnOpenLoanShowsItExpiredPastItsDateAndNeverExtendsAClosedOne() throws Exception {
		String id = loan(341, 342).json.getJSONObject("asset_loan").getString("id");
		long now = System.currentTimeMillis();
		// Extending moves each loaned asset's end_time to the new value, returned as a string.
		JSONObject extended = extend(id, now + 5 * DAY).getJSONObject("asset_loan");
		assertEquals(String.valueOf(now + 5 * DAY), extended.getJSONArray("loaned_assets").getJSONObject(0).getJSONObject("end_time").getString("value"));
		assertEquals("On Loan", extended.getString("status"));
		// Extending to a time already past shows the loan as Expired.
		assertEquals("Expired", extend(id, now - 2 * DAY).getJSONObject("asset_loan").getString("status"));
		// Comments sent to the loan are copied to its loaned assets.
		JSONObject commented = admin("PUT", "/asset_loans/" + id, "{\"asset_loan\":{\"comments\":\"late\"}}").json.getJSONObject("asset_loan");
		assertEquals("late", commented.getJSONArray("loaned_assets").getJSONObject(0).getString("comments"));
		assertEquals("Closed", admin("PUT", "/asset_loans/" + id, "{\"asset_loan\":{\"status\":\"Closed\"}}").json.getJSONObject("asset_loan").getString("status"));
		assertEquals(List.of("A closed loan can't be extended"), List.of(message(admin("PUT", "/asset_loans/" + id,
				"{\"asset_loan\":{\"extended_to\":{\"value\":" + (now + 9 * DAY) + "}}}"))));
		// Once the loan is closed, 342 can be lent again.
		assertEquals(200, loan(342).status);
	}

	@Test
	void lendsFromABookingOnlyTheAssetsItHolds() throws Exception {
		// Bookings are enabled with limits of 7 days per booking and 30 days ahead, so a one-day
		// booking starting tomorrow fits.
		sql("UPDATE \"AssetBookingSettings\" SET \"ISBOOKINGENABLED\" = TRUE, \"ALLOWEDMAXBOOKINGDAYS\" = 7, \"ADVANCEBOOKINGMAXDAYS\" = 30");
		long now = System.currentTimeMillis();
		// The booking asks for one asset of component type 121 for the day after now.
		String booking = admin("POST", "/asset_bookings", "{\"asset_booking\":{\"start_time\":" + (now + DAY) + ",\"end_time\":" + (now + 2 * DAY)
				+ ",\"booking_items\":[{\"product_type\":{\"id\":121},\"total_count\":1}]}}").json.getJSONObject("asset_booking").getString("id");
		String loan = "{\"asset_loan\":{\"booking\":{\"id\":" + booking + "},\"loaned_to\":{\"id\":1},\"start_time\":" + now + ",\"end_time\":" + (now + DAY)
				+ ",\"loaned_assets\":[{\"asset\":{\"id\":%d}}]}}";
		// Only 341 is accepted: the booking holds it and not 342, as the two answers show.
		assertEquals("Loan only the assets the booking holds", message(admin("POST", "/asset_loans", String.format(loan, 342))));
		assertEquals(200, admin("POST", "/asset_loans", String.format(loan, 341)).status);
	}
}
