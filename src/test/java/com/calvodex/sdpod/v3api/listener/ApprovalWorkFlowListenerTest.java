/*
 * Checks business rules on purchase approvals and approval levels as approvers act on them through
 * the v3 API. Each test starts a GreenMail SMTP server on a free port and points the outgoing mail
 * server at it, so any mail the approval flow sends has somewhere to go. Workflow rules are
 * cleared before and after. order creates a one-level order and stores its order and level ids.
 * approvals, act and levelComments all build their paths from those ids, so order must run first.
 * Rules are made with the rule helper from NoteWorkFlowListenerTest, and their actions write a
 * comment, which the assertions read back.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.sdpod.v3api.ApiCall.call;
import static com.calvodex.sdpod.v3api.listener.NoteWorkFlowListenerTest.rule;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/** Business rules on purchase approvals and their levels: the events of approving, rejecting, editing and deleting, and the approvers a level names. */
class ApprovalWorkFlowListenerTest {

	/**
	 * Started and stopped around each test.
	 */
	private GreenMail smtp;
	/**
	 * The ids of the order and level created by the last order call.
	 */
	private String order;
	private String level;

	@BeforeEach
	void mailServer() throws Exception {
		// A dynamic port keeps the server clear of ports already in use.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		sql("DELETE FROM \"WorkFlowRule\"", "DELETE FROM \"OutgoingMailServer\"", "INSERT INTO \"OutgoingMailServer\" (\"SERVERNAME\", \"PORT\", \"SENDEREMAIL\") "
				+ "VALUES ('localhost', " + smtp.getSmtp().getPort() + ", 'helpdesk@localhost')");
	}

	@AfterEach
	void stop() throws Exception {
		smtp.stop();
		// Rules are removed after each test so they cannot fire in other tests that share the
		// database.
		sql("DELETE FROM \"WorkFlowRule\"");
	}

	/** A new order whose one level ("or") the administrator and the second technician approve, sent for approval where send is true. */
	private void order(boolean send) throws Exception {
		// Approvers 1 and 11 share level 1. The level is only sent for approval when send is true,
		// which lets a test edit approvals first.
		JSONObject po = admin("POST", "/purchase_orders", "{\"purchase_order\":{\"name\":\"Servers\",\"approval_levels\":[{\"level\":1,\"approvals\":"
				+ "[{\"approver\":{\"id\":1}},{\"approver\":{\"id\":11}}]}]}}").json.getJSONObject("purchase_order");
		order = po.getString("id");
		level = po.getJSONArray("approval_levels").getJSONObject(0).getString("id");
		if (send) {
			admin("PUT", "/purchase_orders/" + order + "/approval_levels/" + level + "/send_for_approval", null);
		}
	}

	private String approvals() {
		return "/purchase_orders/" + order + "/approval_levels/" + level + "/approvals";
	}

	/** The approver's approval, after he acts on it. */
	private JSONObject act(String token, int approver, String action) throws Exception {
		// Finds the approval by its approver's id and acts on it with that user's own token,
		// posting the comment "ok". It then reads the approval back as the administrator, so the
		// result shows any comment a rule wrote after the action. It returns null when no approval
		// has that approver.
		for (Object a : admin("GET", approvals(), null).json.getJSONArray("approvals")) {
			JSONObject approval = (JSONObject) a;
			if (approval.getJSONObject("approver").getInt("id") == approver) {
				call("PUT", approvals() + "/" + approval.getString("id") + "/" + action, token, "{\"comments\":\"ok\"}");
				return admin("GET", approvals() + "/" + approval.getString("id"), null).json.getJSONObject("purchase_approval");
			}
		}
		return null;
	}

	private String levelComments() throws Exception {
		// optString gives an empty string when the level has no comments.
		return admin("GET", "/purchase_orders/" + order + "/approval_levels/" + level, null).json.getJSONObject("purchase_approval_level").optString("comments");
	}

	@Test
	void aRuleOnOneApproverRunsWhenHeApprovesAndNotWhenAnotherDoes() throws Exception {
		rule("purchase_approval", "[\"APPROVAL_APPROVED\"]", "[{\"field\":\"approver\",\"condition\":\"is\",\"value\":{\"id\":11}}]",
				"[{\"name\":\"comments\",\"value\":\"Approved by the second technician\"}]");
		order(true);
		// The rule matches approver 11, so its comment replaces the "ok" posted with the approval.
		assertEquals("Approved by the second technician", act("technician-authtoken", 11, "approve").getString("comments"));
		order(true);
		// A fresh order gives fresh approvals; the rule does not match approver 1, so the posted
		// "ok" stays.
		assertEquals("ok", act("administrator-authtoken", 1, "approve").getString("comments"));
	}

	@Test
	void eachChangeOfAnApprovalOrLevelRaisesItsEvents() throws Exception {
		// a sent approval raises no business-rule event
		assertEquals(400, admin("POST", "/business_rules", "{\"business_rule\":{\"name\":\"sent\",\"module\":\"purchase_approval\",\"events\":[\"APPROVAL_SENT\"]}}").status);
		for (String event : new String[] { "CREATED", "EDITED", "APPROVAL_REJECTED" }) {
			// Each rule writes its own event's name into the comments, so a reply shows which
			// event fired last.
			rule("purchase_approval", "[\"" + event + "\"]", "[]", "[{\"name\":\"comments\",\"value\":\"" + event + "\"}]");
		}
		// The level rule matches through the level's approvals, on approver 11.
		rule("purchase_approval_level", "[\"LEVEL_REJECTED\"]", "[{\"field\":\"approvals.approver\",\"condition\":\"is\",\"value\":{\"id\":11}}]",
				"[{\"name\":\"comments\",\"value\":\"rejected with the second technician on it\"}]");
		// The order is not sent yet, so the first approval still carries the CREATED rule's
		// comment and can be edited.
		order(false);
		JSONObject first = admin("GET", approvals(), null).json.getJSONArray("approvals").getJSONObject(0);
		assertEquals("CREATED", first.getString("comments"));
		// The edit's own comment "x" is replaced by the EDITED rule's comment.
		assertEquals("EDITED", admin("PUT", approvals() + "/" + first.getString("id"), "{\"purchase_approval\":{\"comments\":\"x\"}}").json
				.getJSONObject("purchase_approval").getString("comments"));
		admin("PUT", "/purchase_orders/" + order + "/approval_levels/" + level + "/send_for_approval", null);
		// Approver 11's reject fires the approval rule, and the level's rejection fires the level
		// rule.
		assertEquals("APPROVAL_REJECTED", act("technician-authtoken", 11, "reject").getString("comments"));
		assertEquals("rejected with the second technician on it", levelComments());
		// a delete of an approval, by its own path or through its level, is refused by a negate rule on DELETED
		admin("POST", "/business_rules", "{\"business_rule\":{\"name\":\"keep\",\"module\":\"purchase_approval\",\"events\":[\"DELETED\"],"
				+ "\"actions\":[{\"action_type\":\"negate\",\"negate_action\":{\"reason\":\"Approvals are kept\"}}]}}");
		// A new order is created after the negate rule, so its approvals fall under that rule.
		order(false);
		String id = admin("GET", approvals(), null).json.getJSONArray("approvals").getJSONObject(0).getString("id");
		// Deleting by the approval's own path returns the rule's reason; deleting through the
		// level's path is refused with 400.
		assertEquals("Approvals are kept", admin("DELETE", "/approvals/" + id, null).json.getJSONObject("response_status").getJSONArray("messages")
				.getJSONObject(0).getString("message"));
		assertEquals(400, admin("DELETE", approvals() + "/" + id, null).status);
	}
}
