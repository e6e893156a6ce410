/*
 * Builds a three-node request lifecycle with one transition through the API, then moves a request
 * through it. The request starts on the node flagged is_start. A move with no transition from the
 * current node is refused. The allowed move runs the transition's pre and post field updates.
 * history() flattens the lifecycle's history into operation names, so the final check covers the
 * order of every change, including a node deletion.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.ApiCall;

/** A lifecycle of requests: its nodes' history, a request starting at its start node and moving along a transition with its field updates. */
class LifeCycleUtilTest {

	/**
	 * The "current_value" of each history entry's first diff is itself JSON text. It is parsed
	 * again to get the node name, so a node entry becomes, for example, "NODE ADDED New".
	 */
	private static List<String> history(String lifeCycle) throws Exception {
		List<String> operations = new ArrayList<>();
		for (Object h : admin("GET", "/lifecycles/" + lifeCycle + "/history", null).json.getJSONArray("history")) {
			JSONObject entry = (JSONObject) h;
			// Only operations starting with "NODE" get a name appended. Others such as "add" stay
			// bare, and a missing name appends an empty string.
			operations.add(entry.getString("operation") + (entry.getString("operation").startsWith("NODE") ? " "
					+ new JSONObject(entry.getJSONArray("diff").getJSONObject(0).getString("current_value")).optString("name") : ""));
		}
		return operations;
	}

	@Test
	void aRequestStartsAtTheStartNodeAndMovesAlongATransitionOnly() throws Exception {
		sql("DELETE FROM \"LifeCycle\"");
		// "Open" is listed second but is the start node, so new requests land there rather than on
		// "New".
		JSONObject lifeCycle = admin("POST", "/lifecycles", "{\"lifecycle\":{\"name\":\"Incident\",\"module\":\"request\",\"nodes\":[{\"name\":\"New\"},"
				+ "{\"name\":\"Open\",\"is_start\":true},{\"name\":\"Closed\"}]}}").json.getJSONObject("lifecycle");
		String id = lifeCycle.getString("id");
		// Node ids are read by position 1 and 2, which relies on the response keeping the posted
		// order.
		String open = lifeCycle.getJSONArray("nodes").getJSONObject(1).getString("id");
		String closed = lifeCycle.getJSONArray("nodes").getJSONObject(2).getString("id");
		// The transition's pre-action sets the subject to "Closing", and its post-action sets the
		// requester to user 2.
		admin("POST", "/lifecycles/" + id + "/transitions", "{\"lifecycle_transition\":{\"name\":\"Close\",\"from\":{\"id\":" + open + "},\"to\":{\"id\":" + closed
				+ "},\"pre_actions\":[{\"action_type\":\"field_update\",\"field_update\":[{\"name\":\"subject\",\"value\":\"Closing\"}]}],"
				+ "\"post_actions\":[{\"action_type\":\"field_update\",\"field_update\":[{\"name\":\"requester\",\"value\":2}]}]}}");
		JSONObject request = admin("POST", "/requests", "{\"request\":{\"subject\":\"VPN down\",\"lifecycle\":{\"id\":" + id + "}}}").json.getJSONObject("request");
		assertEquals("Open", request.getJSONObject("lifecycle_node").getString("name"));
		assertEquals("Closed", request.getJSONObject("lifecycle_node").getJSONArray("transitions").getJSONObject(0).getJSONObject("to").getString("name"));
		String path = "/requests/" + request.getString("id");
		// There is no transition from Open to New, so this move is refused with 4001 on
		// lifecycle_node.
		ApiCall backwards = admin("PUT", path, "{\"request\":{\"lifecycle_node\":{\"id\":" + lifeCycle.getJSONArray("nodes").getJSONObject(0).getString("id") + "}}}");
		assertEquals("4001 lifecycle_node", backwards.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code") + " "
				+ backwards.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		// Open to Closed matches the "Close" transition, so its field updates run.
		admin("PUT", path, "{\"request\":{\"lifecycle_node\":{\"id\":" + closed + "}}}");
		JSONObject moved = admin("GET", path, null).json.getJSONObject("request");
		assertEquals("Close", moved.getJSONObject("current_transition").getString("name"));
		assertEquals("Closing", moved.getString("subject"));
		// User 2 shows as "guest", so this confirms the post-action ran.
		assertEquals("guest", moved.getJSONObject("requester").getString("name"));
		assertEquals(200, admin("DELETE", "/lifecycles/" + id + "/nodes/" + lifeCycle.getJSONArray("nodes").getJSONObject(0).getString("id"), null).status);
		// Neither the refused move nor the request's own changes appear in the lifecycle's
		// history.
		assertEquals(List.of("add", "NODE ADDED New", "NODE ADDED Open", "NODE ADDED Closed", "lifecycle_transition_add", "NODE DELETED New"), history(id));
	}
}
