/*
 * Checks, through the v3 API as the administrator, when an approval clarification may be asked
 * for, edited and replied to. Each test starts from a new purchase order with two approval levels
 * whose single approvals name user 1. send puts level 1 up for approval and sets the approval and
 * level status rows directly. failure reduces each answer to the first message's status code and
 * field, or 'ok', so each rule reads as one string.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules of approval clarifications, through the v3 servlet; the administrator approves here. */
class ApprovalClarificationValidatorTest {

	private JSONObject order;

	@BeforeEach
	void orderWithTwoLevels() throws Exception {
		// Mail servers and purchase orders are cleared so each test starts from one order and no
		// outgoing mail.
		sql("DELETE FROM \"OutgoingMailServer\"", "DELETE FROM \"PurchaseOrder\"");
		order = admin("POST", "/purchase_orders", "{\"purchase_order\":{\"name\":\"Racks\",\"approval_levels\":[{\"level\":1,\"approvals\":[{\"approver\":"
				+ "{\"id\":1}}]},{\"level\":2,\"approvals\":[{\"approver\":{\"id\":1}}]}]}}").json.getJSONObject("purchase_order");
	}

	/** The path of the clarifications of the level's approval. */
	private String path(int level) {
		// level is the 0-based index into approval_levels, so path(0) is level 1.
		JSONObject l = order.getJSONArray("approval_levels").getJSONObject(level);
		return "/purchase_orders/" + order.getString("id") + "/approval_levels/" + l.getString("id") + "/approvals/"
				+ l.getJSONArray("approvals").getJSONObject(0).getString("id") + "/clarifications";
	}

	private static String ask(String path, String users) throws Exception {
		// users is a JSON array of user references, inserted as written.
		return failure(admin("POST", path, "{\"approval_clarification\":{\"content\":\"Why?\",\"users\":" + users + "}}").json);
	}

	private static String failure(JSONObject result) {
		JSONObject status = result.getJSONObject("response_status");
		// optString gives an empty field when the message names none, so '4301 ' is a code with no
		// field.
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") + " "
				+ status.getJSONArray("messages").getJSONObject(0).optString("field") : "ok";
	}

	/** Sends level 1: its approval waits (no mail server: nobody is mailed, and the listener sets both pending). */
	private void send() throws Exception {
		admin("PUT", "/purchase_orders/" + order.getString("id") + "/approval_levels/" + order.getJSONArray("approval_levels").getJSONObject(0).getString("id")
				+ "/send_for_approval", null);
		// The status change is made in SQL, not through the send call.
		sql("UPDATE \"PurchaseApproval\" SET \"STATUSID\" = 2", "UPDATE \"PurchaseApprovalLevel\" SET \"STATUSID\" = 2 WHERE \"LEVELNO\" = 1");
	}

	@Test
	void aClarificationIsAskedAtThePendingCurrentLevelOfUsersWithinTheLimits() throws Exception {
		// Before the send, asking at level 1 fails with no field named.
		assertEquals("4301 ", ask(path(0), "[{\"id\":2}]"));
		send();
		// Once level 1 waits, asking at level 2 is refused at approval_level.
		assertEquals("4301 approval_level", ask(path(1), "[{\"id\":2}]"));
		// An empty list, an unknown id and a list of six are each refused at the users field.
		assertEquals("4012 users", ask(path(0), "[]"));
		assertEquals("4301 users", ask(path(0), "[{\"id\":777}]"));
		assertEquals("4301 users", ask(path(0), "[{\"id\":1},{\"id\":2},{\"id\":3},{\"id\":4},{\"id\":5},{\"id\":6}]"));
		// Splitting the path at '/' gives '', 'purchase_orders', the order id, 'approval_levels',
		// the level id, 'approvals', the approval id and 'clarifications', so index 6 is the
		// approval id.
		String approval = path(0).split("/")[6];
		// Ten earlier clarifications, all marked resolved, are enough to refuse another on this
		// approval.
		for (int i = 0; i < 10; i++) {
			sql("INSERT INTO \"ApprovalClarification\" (\"APPROVALID\", \"CONTENT\", \"ISRESOLVED\") VALUES (" + approval + ", 'old', TRUE)");
		}
		assertEquals("4301 approval_clarification", ask(path(0), "[{\"id\":2}]"));
	}

	@Test
	void aClarificationIsEditedUntilItsReplyAndKeepsItsUsers() throws Exception {
		send();
		ask(path(0), "[{\"id\":2}]");
		String id = admin("GET", path(0), null).json.getJSONArray("clarifications").getJSONObject(0).getString("id");
		// Changing the users of an asked clarification is refused, while the content alone may
		// change.
		assertEquals("4301 approval_clarification", failure(admin("PUT", path(0) + "/" + id, "{\"approval_clarification\":{\"content\":\"Why now?\","
				+ "\"users\":[{\"id\":1}]}}").json));
		assertEquals("ok", failure(admin("PUT", path(0) + "/" + id, "{\"approval_clarification\":{\"content\":\"Why now?\"}}").json));
		assertEquals("ok", failure(admin("POST", path(0) + "/" + id + "/reply", "{\"approval_clarification\":{\"content\":\"Because\"}}").json));
		// After the reply the clarification can no longer be edited.
		assertEquals("4301 ", failure(admin("PUT", path(0) + "/" + id, "{\"approval_clarification\":{\"content\":\"Why then?\"}}").json));
	}
}
