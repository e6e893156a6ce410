/*
 * Drives purchase-order approval levels through the v3 API as different users. It checks statuses,
 * history and the mail caught by a GreenMail SMTP server started on a free port for each test.
 * Before each test, the outgoing mail server row points at that port and orders are cleared. User
 * 9, "nomail", with its own authtoken, is merged in so that an approver without mail can act.
 * order() must run first in each test, since it sets the order id that every other helper builds
 * its paths from.
 */
package com.calvodex.servicedesk.purchase.listener;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.sdpod.v3api.ApiCall.call;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

/** Multi-level approval of purchase orders through the v3 servlet; mail goes to a local GreenMail server. */
class PurchaseApprovalListenerTest {

	/**
	 * A fresh server for each test. It is stopped afterwards, so messages never carry over between
	 * tests.
	 */
	private GreenMail smtp;
	/**
	 * The id of the order that order() last created.
	 */
	private String order;

	@BeforeEach
	void mailServerAndNoMailUser() throws Exception {
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// The mail server table is emptied first so that its only row is this test's port. MERGE
		// lets reruns reuse user 9 and its key without duplicate-key errors.
		sql("DELETE FROM \"OutgoingMailServer\"", "DELETE FROM \"PRPOAssociation\"", "DELETE FROM \"PurchaseOrderItem\"", "DELETE FROM \"PurchaseOrder\"",
				"INSERT INTO \"OutgoingMailServer\" (\"SERVERNAME\", \"PORT\", \"SENDEREMAIL\") VALUES ('localhost', " + smtp.getSmtp().getPort()
						+ ", 'helpdesk@localhost')",
				"MERGE INTO \"AaaUser\" (\"USER_ID\", \"FIRST_NAME\") VALUES (9, 'nomail')", "MERGE INTO \"APIKey\" VALUES ('nomail-authtoken', 9)");
	}

	@AfterEach
	void stop() {
		smtp.stop();
	}

	/** An order with the levels given ({rule, approver ids}), as the administrator's; returns the level ids. */
	private List<String> order(String levels) throws Exception {
		// The levels JSON is placed into the body verbatim.
		JSONObject po = admin("POST", "/purchase_orders", "{\"purchase_order\":{\"name\":\"Servers\",\"approval_levels\":" + levels + "}}").json
				.getJSONObject("purchase_order");
		order = po.getString("id");
		List<String> ids = new ArrayList<>();
		// The level ids are returned in the order the response lists them.
		for (Object level : po.getJSONArray("approval_levels")) {
			ids.add(((JSONObject) level).getString("id"));
		}
		return ids;
	}

	private JSONObject send(String level) throws Exception {
		// The result's lists name the approvers who were mailed and those with no mail address.
		return admin("PUT", "/purchase_orders/" + order + "/approval_levels/" + level + "/send_for_approval", null).json.getJSONObject("approval");
	}

	private JSONArray approvals(String level) throws Exception {
		return admin("GET", "/purchase_orders/" + order + "/approval_levels/" + level + "/approvals", null).json.getJSONArray("approvals");
	}

	/**
	 * The approval id is looked up by its index in the level's list at call time. The token picks
	 * the acting user, and only the HTTP status is returned.
	 */
	private int act(String token, String level, int index, String action, String comments) throws Exception {
		return call("PUT", "/purchase_orders/" + order + "/approval_levels/" + level + "/approvals/" + approvals(level).getJSONObject(index).getString("id")
				+ "/" + action, token, "{\"comments\":\"" + comments + "\"}").status;
	}

	private JSONObject po() throws Exception {
		return admin("GET", "/purchase_orders/" + order, null).json.getJSONObject("purchase_order");
	}

	private List<String> mails(int count) throws Exception {
		// If fewer than count messages arrive within 5000 ms, the messages that did arrive are
		// still listed. Each entry is the first recipient and the subject, in arrival order.
		smtp.waitForIncomingEmail(5000, count);
		List<String> subjects = new ArrayList<>();
		for (MimeMessage m : smtp.getReceivedMessages()) {
			subjects.add(m.getAllRecipients()[0] + ": " + m.getSubject());
		}
		return subjects;
	}

	@Test
	void anOrderIsSentForApprovalAndApproved() throws Exception {
		String level = order("[{\"level\":1,\"approvals\":[{\"approver\":{\"id\":1}}]}]").get(0);
		// Approver 1 has a mail address, so the request is mailed to "administrator".
		assertEquals("[\"administrator\"]", send(level).getJSONArray("mail_sent_success_approvals").toString());
		assertEquals("Pending Approval", po().getJSONObject("status").getString("name"));
		assertEquals(200, act("administrator-authtoken", level, 0, "approve", "Fine"));
		assertEquals("Approved", po().getJSONObject("status").getString("name"));
		JSONArray history = admin("GET", "/purchase_orders/" + order + "/history", null).json.getJSONArray("history");
		// The approve comment becomes the description of the newest history entry.
		assertEquals("Fine", history.getJSONObject(history.length() - 1).getString("description"));
		// One mail asks for approval and one reports the result. Both go to the administrator.
		assertEquals(List.of("administrator@localhost: Approval needed: Purchase order Servers", "administrator@localhost: Purchase order Servers is Approved"),
				mails(2));
	}

	@Test
	void anApproverWithoutMailIsSetPendingAndADenyRejects() throws Exception {
		String level = order("[{\"level\":1,\"approvals\":[{\"approver\":{\"id\":2}},{\"approver\":{\"id\":9}}]}]").get(0);
		// User 9 has no mail address, so it is listed under empty_email_approvals.
		assertEquals("[\"nomail\"]", send(level).getJSONArray("empty_email_approvals").toString());
		// The approval is still set to Pending Approval even though no mail was sent.
		assertEquals("Pending Approval", approvals(level).getJSONObject(1).getJSONObject("status").getString("name"));
		// User 9 may not act on approval 0, which belongs to another approver, so the reject gets
		// 403.
		assertEquals(403, act("nomail-authtoken", level, 0, "reject", "not mine"));
		// Links the order to a purchase request with technician 11, so the rejection is also
		// mailed to that technician.
		sql("MERGE INTO \"PurchaseRequest\" (\"REQUESTID\", \"NAME\", \"TECHNICIANID\") VALUES (951, 'Servers', 11)",
				"INSERT INTO \"PRPOAssociation\" VALUES (951, " + order + ")");
		// The requester token acts as approval 0's approver, shown as "guest" further down.
		assertEquals(200, act("requester-authtoken", level, 0, "reject", "Too dear"));
		// The reject comment is stored in the approval history of this level.
		assertEquals(List.of("Too dear"), com.calvodex.servicedesk.TestDatabase.column("SELECT \"COMMENTS\" FROM \"ApprovalHistory\" WHERE \"APPROVAL_LEVEL_ID\" = " + level));
		// the technician of the order's purchase request is told too
		assertTrue(mails(4).contains("tech2@localhost: Purchase order Servers is Rejected"));
		assertEquals("Rejected", po().getJSONObject("status").getString("name"));
		JSONObject denied = admin("GET", "/purchase_orders/" + order + "/approval_levels/" + level, null).json.getJSONObject("purchase_approval_level");
		assertEquals("Denied Too dear guest", denied.getJSONObject("status").getString("name") + " " + denied.getString("comments") + " "
				+ denied.getJSONObject("action_taken_by").getString("name"));
		// Once the level is rejected, the remaining approval can no longer approve and gets 400.
		assertEquals(400, act("nomail-authtoken", level, 1, "approve", "late"));
	}

	@Test
	void anAndLevelWaitsForAllAndThenSendsTheNextLevel() throws Exception {
		// Level 1 uses the "and" rule with approvers 1 and 2. Level 2 has approver 1 only.
		List<String> levels = order("[{\"level\":1,\"rule\":{\"value\":\"and\"},\"approvals\":[{\"approver\":{\"id\":1}},{\"approver\":{\"id\":2}}]},"
				+ "{\"level\":2,\"approvals\":[{\"approver\":{\"id\":1}}]}]");
		send(levels.get(0));
		act("administrator-authtoken", levels.get(0), 0, "approve", "");
		// One of two "and" approvals leaves the order pending and level 2 unsent.
		assertEquals("Pending Approval", po().getJSONObject("status").getString("name"));
		assertEquals("Yet to Send", approvals(levels.get(1)).getJSONObject(0).getJSONObject("status").getString("name"));
		act("requester-authtoken", levels.get(0), 1, "approve", "");
		// The second approval completes level 1, and level 2 is sent without a separate send call.
		assertEquals("Pending Approval", approvals(levels.get(1)).getJSONObject(0).getJSONObject("status").getString("name"));
		assertEquals(true, po().getString("comments").startsWith("Waiting for level 2"));
		// Setting a received date makes the final approval end in Items Received rather than
		// Approved.
		sql("UPDATE \"PurchaseOrder\" SET \"RECEIVEDDATE\" = 1 WHERE \"PURCHASEORDERID\" = " + order);
		act("administrator-authtoken", levels.get(1), 0, "approve", "");
		assertEquals("Items Received", po().getJSONObject("status").getString("name"));
	}

	@Test
	void deletingOrAddingAnApprovalOrChangingTheRuleResetsTheLevels() throws Exception {
		// No rule is given, and there are two approvers.
		String level = order("[{\"level\":1,\"approvals\":[{\"approver\":{\"id\":1}},{\"approver\":{\"id\":2}}]}]").get(0);
		String levelPath = "/purchase_orders/" + order + "/approval_levels/" + level;
		send(level);
		// Each change below is made after a new send. Each must put the remaining approval back to
		// Yet to Send.
		admin("DELETE", levelPath + "/approvals/" + approvals(level).getJSONObject(1).getString("id"), null);
		assertEquals("Yet to Send", approvals(level).getJSONObject(0).getJSONObject("status").getString("name"));
		send(level);
		// Adding an approver resets the level in the same way as deleting one.
		admin("POST", levelPath + "/approvals", "{\"purchase_approval\":{\"approver\":{\"id\":2}}}");
		assertEquals("Yet to Send", approvals(level).getJSONObject(0).getJSONObject("status").getString("name"));
		send(level);
		// Switching the rule to "and" also resets the sent level.
		admin("PUT", levelPath, "{\"purchase_approval_level\":{\"rule\":{\"value\":\"and\"}}}");
		assertEquals("Yet to Send", approvals(level).getJSONObject(0).getJSONObject("status").getString("name"));
		send(level);
		// an approval by its own path
		assertEquals(200, admin("DELETE", "/approvals/" + approvals(level).getJSONObject(1).getString("id"), null).status);
		assertEquals("Yet to Send", approvals(level).getJSONObject(0).getJSONObject("status").getString("name"));
	}

	@Test
	void anApproverAsksAClarificationTheOwnerRepliesAndTheApprovalGoesOn() throws Exception {
		// User 2, reached through the requester token, is the only approver.
		String level = order("[{\"level\":1,\"approvals\":[{\"approver\":{\"id\":2}}]}]").get(0);
		send(level);
		String path = "/purchase_orders/" + order + "/approval_levels/" + level + "/approvals/" + approvals(level).getJSONObject(0).getString("id");
		// The approver asks user 1 for a clarification. This holds the approval in Pending
		// Clarification.
		String clarification = call("POST", path + "/clarifications", "requester-authtoken",
				"{\"approval_clarification\":{\"content\":\"Which racks?\",\"users\":[{\"id\":1}]}}").json.getJSONObject("approval_clarification")
				.getString("id");
		assertEquals("Pending Clarification", approvals(level).getJSONObject(0).getJSONObject("status").getString("name"));
		// The pending clarification lists "guest" as the approver waiting for it.
		assertEquals("guest", call("GET", path + "/clarifications/get_approvers_having_clarifications", "requester-authtoken", null).json
				.getJSONArray("approvers").getJSONObject(0).getString("name"));
		assertEquals(200, admin("POST", path + "/clarifications/" + clarification + "/reply", "{\"approval_clarification\":{\"content\":\"42U\"}}").status);
		// Only the user who asked may resolve the clarification. The administrator gets 400, and
		// the asker gets 200.
		assertEquals(400, admin("PUT", path + "/clarifications/" + clarification + "/mark_as_resolved", null).status);
		assertEquals(200, call("PUT", path + "/clarifications/" + clarification + "/mark_as_resolved", "requester-authtoken", null).status);
		// Once resolved, the approval returns to Pending Approval and can be approved.
		assertEquals("Pending Approval", approvals(level).getJSONObject(0).getJSONObject("status").getString("name"));
		assertEquals(200, act("requester-authtoken", level, 0, "approve", "OK now"));
		assertEquals("Approved", po().getJSONObject("status").getString("name"));
		// The five mails include the clarification sent to the administrator and the reply sent
		// back to the approver.
		assertTrue(mails(5).containsAll(List.of("administrator@localhost: Clarification on the approval of Purchase order Servers",
				"guest@localhost: Reply on the approval of Purchase order Servers")));
	}
}
