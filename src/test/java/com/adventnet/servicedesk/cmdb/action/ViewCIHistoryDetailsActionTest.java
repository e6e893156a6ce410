/*
 * Checks the CI history page and the relationship type list through their MVC actions. The first
 * test seeds two CIs and three history entries at times 100 and 200. It then reads the history as
 * a full page, as a fragment of the entries after a given time, and as users of different roles.
 * The second reads the seeded relationship types as a list view and checks that a requester is
 * refused.
 */
package com.adventnet.servicedesk.cmdb.action;

import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.mvc.PageCall;

/** A CI's history page through the MVC: the entries after a time, as a page or a fragment; the role of the CI's kind; and the relationship types list. */
class ViewCIHistoryDetailsActionTest {

	@Test
	void theHistoryOfACIIsShownToThoseWithTheRoleOfItsKind() throws Exception {
		com.calvodex.servicedesk.TestDatabase.clearAssets();
		// CI 911 has entries at times 100 and 200 and CI 912 one at 200; user 13 holds only role
		// 20.
		sql("INSERT INTO \"CI\" (\"CIID\", \"CINAME\", \"CITYPEID\") VALUES (911, 'Payroll', 20), (912, 'web09', 3)",
				"INSERT INTO \"CIHistory\" (\"CIID\", \"OPERATION\", \"DESCRIPTION\", \"OPERATIONTIME\") VALUES (911, 'RELATIONSHIP ADDED', 'Depends On db01', 100), "
						+ "(911, 'RELATIONSHIP ADDED', 'Runs On web09', 200), (912, 'RELATIONSHIP ADDED', 'Runs Payroll', 200)",
				"MERGE INTO \"AaaUser\" (\"USER_ID\", \"FIRST_NAME\") VALUES (13, 'cmdb only')", "MERGE INTO \"APIKey\" VALUES ('cmdb-authtoken', 13)",
				"MERGE INTO \"AaaUserRole\" VALUES (13, 20)");
		PageCall page = PageCall.call("/ViewCIHistoryDetails.do", "administrator-authtoken", Map.of("ciId", "911"), null);
		assertEquals("/jsp/cmdb/CIHistory.jsp", page.forward);
		// Without lastOperationTime every entry of 911 comes back, two, and none of 912's.
		assertEquals(2, ((JSONObject) page.attributes.get("ciHistory")).getJSONArray("history").length());
		// isAjaxCall switches the view to the fragment, and lastOperationTime 100 keeps only later
		// entries, so the 'Runs On web09' entry at 200 comes first.
		PageCall more = PageCall.call("/ViewCIHistoryDetails.do", "administrator-authtoken", Map.of("ciId", "911", "isAjaxCall", "yes", "lastOperationTime", "100"), null);
		assertEquals("/jsp/cmdb/CIHistoryFragment.jsp", more.forward);
		assertEquals("Runs On web09", ((JSONObject) more.attributes.get("ciHistory")).getJSONArray("history").getJSONObject(0).getString("description"));
		// The role-20 user may see 911 but not 912, so the answer depends on the CI's kind as well
		// as on the user.
		assertEquals("/jsp/cmdb/CIHistory.jsp", PageCall.call("/ViewCIHistoryDetails.do", "cmdb-authtoken", Map.of("ciId", "911"), null).forward);
		// a server is an asset: its history needs the inventory role
		assertEquals("/jsp/AuthError.jsp", PageCall.call("/ViewCIHistoryDetails.do", "cmdb-authtoken", Map.of("ciId", "912"), null).forward);
		assertEquals("/jsp/AuthError.jsp", PageCall.call("/ViewCIHistoryDetails.do", "requester-authtoken", Map.of("ciId", "911"), null).forward);
	}

	@Test
	void theRelationshipTypesAreListedWithTheirReverse() throws Exception {
		com.calvodex.servicedesk.TestDatabase.open();
		PageCall list = PageCall.call("/RelationshipTypes.do", "administrator-authtoken", Map.of(), null);
		assertEquals("/jsp/ListView.jsp", list.forward);
		@SuppressWarnings("unchecked")
		java.util.List<Map<String, Object>> rows = (java.util.List<Map<String, Object>>) list.attributes.get("rows");
		// Each row pairs a type with its reverse under the ParentRelationshipType and
		// ChildRelationshipType keys; only the first row is checked.
		assertEquals("Depends On>Used By", rows.get(0).get("ParentRelationshipType") + ">" + rows.get(0).get("ChildRelationshipType"));
		// Here a refusal is a 403 status, not the error page the history action forwards to.
		assertEquals(403, PageCall.call("/RelationshipTypes.do", "requester-authtoken", Map.of(), null).status);
	}
}
