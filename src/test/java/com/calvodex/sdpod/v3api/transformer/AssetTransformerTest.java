/*
 * Runs assets, workstations, virtual hosts and virtual machines through the v3 servlet and checks
 * the fields the asset transformer shows. Each test starts from cleared assets and seeds three
 * products, a Monitor component type, a Dell vendor and a contract. Helpers post an entity or
 * reduce a failure to its status code and field. The tests cover read-only derived fields, trimmed
 * lists, processor and RAM slot figures on a new workstation, and the rules on servers, VM types
 * and hosts.
 */
package com.calvodex.sdpod.v3api.transformer;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.ApiCall;
import com.calvodex.servicedesk.TestDatabase;

/** Assets, workstations, virtual hosts and machines through the v3 servlet, shown by the asset transformer. */
class AssetTransformerTest {

	@BeforeEach
	void products() throws Exception {
		TestDatabase.clearAssets();
		// Seeds Optiplex with type 1, PowerEdge with type 2 and Dell 24 with the Monitor type 131.
		// It also seeds organisation 251 as a vendor holding contract 261, which assets can link
		// to.
		sql("DELETE FROM \"ContractAsset\"", "DELETE FROM \"Contract\"", "DELETE FROM \"VendorDefinition\"", "INSERT INTO \"ComponentType\" VALUES (131, 'Monitor', TRUE, 2, 1, NULL)",
				"INSERT INTO \"ComponentDefinition\" VALUES (241, 'Optiplex', 1), (242, 'PowerEdge', 2), (243, 'Dell 24', 131)",
				"MERGE INTO \"SDOrganization\" (\"ORG_ID\", \"NAME\") VALUES (251, 'Dell')", "INSERT INTO \"VendorDefinition\" (\"VENDORID\") VALUES (251)", "INSERT INTO \"Contract\" VALUES (261, 'Support', 251)");
	}

	private static JSONObject add(String entity, String json) throws Exception {
		// The path is the entity name plus s, so virtual_host posts to /virtual_hosts. Any status
		// other than 200 fails the test with the response body as the message.
		ApiCall call = admin("POST", "/" + entity + "s", "{\"" + entity + "\":" + json + "}");
		assertEquals(200, call.status, call.json.toString());
		return call.json.getJSONObject(entity);
	}

	private static String failure(ApiCall call) {
		JSONObject message = call.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		// optString gives an empty string when field is absent, and some failures put a message in
		// field, as the VM test shows.
		return message.getInt("status_code") + " " + message.optString("field");
	}

	@Test
	void addsAndReadsAssetsWithTheTransformersFields() throws Exception {
		// The two adapters are expected to come back joined as AA,BB in mac_address.
		JSONObject ws = add("workstation", "{\"name\":\"WS-1\",\"product\":{\"name\":\"Optiplex\"},\"network_adapters\":[{\"mac_address\":\"AA\"},{\"mac_address\":\"BB\"}]}");
		JSONObject monitor = add("asset", "{\"name\":\"MON-1\",\"product\":{\"name\":\"Dell 24\"}}");
		String id = ws.getString("id");
		admin("POST", "/assets/" + id + "/asset_contracts", "{\"asset_contract\":{\"contract\":{\"id\":261}}}");
		admin("POST", "/assets/" + id + "/associated_assets", "{\"associated_asset\":{\"asset\":{\"id\":" + monitor.getString("id") + "}}}");
		// Audit rows are written directly as audit 551, successful, scan mode 1, and recorded as
		// the workstation's last audit.
		sql("INSERT INTO \"AuditHistory\" (\"AUDITID\", \"WORKSTATIONID\", \"AUDITTIME\", \"AUDITSTATUS\", \"SCANMODE\") VALUES (551, " + id + ", 1, 'SUCCESS', 1)",
				"INSERT INTO \"LastAuditInfo\" VALUES (" + id + ", 551, 551)");

		JSONObject got = admin("GET", "/workstations/" + id, null).json.getJSONObject("workstation");
		assertEquals("AA,BB", got.getString("mac_address"));
		assertFalse(got.getBoolean("is_loaned"));
		assertTrue(got.isNull("depreciation"));
		JSONObject audit = got.getJSONObject("last_audit");
		assertEquals("Scan Success", audit.getString("scan_status"));
		assertEquals("The scan of the asset succeeded", audit.getString("message"));
		assertEquals("Agent", audit.getJSONObject("scan_mode").getString("name"));
		JSONObject asset = admin("GET", "/assets/" + id, null).json.getJSONObject("asset");
		assertEquals("Dell", asset.getJSONArray("contracts").getJSONObject(0).getJSONObject("vendor").getString("name"));
		// After gaining an associated asset, the workstation is expected to report no further
		// association possible.
		assertFalse(asset.getBoolean("is_asset_association_possible"));
		JSONObject associated = admin("GET", "/assets/" + id + "/associated_assets", null).json.getJSONArray("associated_assets").getJSONObject(0);
		assertEquals("/Assets.do?entity_id=" + monitor.getString("id"), associated.getJSONObject("asset").getString("href"));
		// An associated asset is shown by its asset href alone, with no id of its own.
		assertFalse(associated.has("id"));

		JSONObject trimmed = admin("GET", "/assets", "{\"list_info\":{\"fields_required\":[\"name\"]}}").json.getJSONArray("assets").getJSONObject(0);
		// Asking only for name still returns id, and nothing else.
		assertEquals(List.of("id", "name"), trimmed.keySet().stream().sorted().toList());
		assertEquals("4012 product", failure(admin("POST", "/assets", "{\"asset\":{\"name\":\"NO PRODUCT\"}}")));
	}

	@Test
	void fillsProcessorsAndFreeRamSlotsOfANewWorkstation() throws Exception {
		// " i7" differs from i7 only by a leading space, and the expected name list shows it
		// merged.
		JSONObject ws = add("workstation", "{\"name\":\"WS-2\",\"product\":{\"name\":\"Optiplex\"},\"agent_version\":\"11\",\"processors\":[{\"name\":\"i7\","
				+ "\"number_of_cores\":4},{\"name\":\" i7\",\"number_of_cores\":4},{\"name\":\"Xeon\",\"number_of_cores\":8}],\"ram_slots_count\":4,"
				+ "\"memory_modules\":[{\"capacity\":8}]}");
		assertEquals("i7,Xeon", ws.getString("processor_name"));
		assertEquals(3, ws.getInt("processor_count"));
		// The core count is 4+4+8=16 over three processors, and 4 slots with one module leave 3
		// free.
		assertEquals(16, ws.getInt("processor_core_count"));
		assertEquals(3, ws.getInt("free_ram_slots"));
		// Expected on, with agent version 11 given.
		assertTrue(ws.getBoolean("is_remote_control_prompt_enabled"));
	}

	@Test
	void keepsTheVirtualMachineRulesAndServerProducts() throws Exception {
		// PowerEdge is a server product, so an explicit false is refused.
		assertEquals("4001 is_server", failure(admin("POST", "/workstations", "{\"workstation\":{\"name\":\"S\",\"product\":{\"name\":\"PowerEdge\"},\"is_server\":false}}")));
		// a server product given no is_server: the column's default is not the user's own value
		assertFalse(add("workstation", "{\"name\":\"S-1\",\"product\":{\"name\":\"PowerEdge\"}}").getBoolean("is_server"));
		// A Monitor product cannot be a workstation.
		assertEquals("4001 product", failure(admin("POST", "/workstations", "{\"workstation\":{\"name\":\"S\",\"product\":{\"name\":\"Dell 24\"}}}")));
		assertEquals("4012 vm_type", failure(admin("POST", "/workstations", "{\"workstation\":{\"name\":\"S\",\"product\":{\"name\":\"Optiplex\"},\"vm_name\":\"x\"}}")));
		// A vm_name needs a vm_type, and vm_type 0 counts as none.
		assertEquals("4012 vm_type", failure(admin("POST", "/workstations", "{\"workstation\":{\"name\":\"S\",\"product\":{\"name\":\"Optiplex\"},\"vm_type\":0,\"vm_name\":\"x\"}}")));
		JSONObject host = add("virtual_host", "{\"name\":\"HOST\",\"product\":{\"name\":\"PowerEdge\"},\"is_server\":true,\"vm_platform\":\"VMware\",\"allowed_vms\":4}");
		// A virtual host is expected to get vm_type 2 without being given one.
		assertEquals(2, host.getInt("vm_type"));
		// A virtual machine may not be given vm_type itself.
		assertTrue(failure(admin("POST", "/virtual_machines", "{\"virtual_machine\":{\"name\":\"VM\",\"product\":{\"name\":\"Optiplex\"},\"vm_type\":1}}"))
				.startsWith("4001 The keys vm_type"));
		assertEquals("4001 allowed_vms", failure(admin("POST", "/virtual_hosts", "{\"virtual_host\":{\"name\":\"H2\",\"product\":{\"name\":\"PowerEdge\"},"
				+ "\"is_server\":true,\"vm_platform\":\"x\",\"allowed_vms\":-1}}")));
		JSONObject vm = add("virtual_machine", "{\"name\":\"VM-1\",\"product\":{\"name\":\"Optiplex\"},\"vm_host\":{\"name\":\"HOST\"}}");
		// The VM's name is copied to vm_name, and its type is set to 1.
		assertEquals("VM-1", vm.getString("vm_name"));
		assertEquals(1, vm.getInt("vm_type"));
		assertEquals(1, admin("GET", "/virtual_machines", null).json.getJSONArray("virtual_machines").length());
		// Only HOST was made a host, so the VM's id is not found among hosts.
		assertEquals(404, admin("GET", "/virtual_hosts/" + vm.getString("id"), null).status);
	}
}
