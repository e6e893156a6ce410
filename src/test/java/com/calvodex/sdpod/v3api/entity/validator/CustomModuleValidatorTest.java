/*
 * Tests the validation of custom-module definitions through the v3 API, reading each refusal as
 * the first message's field or, when it has none, its text. module() resets the module tables,
 * creates a draft module and adds a "code" text field and a "count" numeric field. Layouts then
 * name these fields as txt_code and num_count. The tests publish with status id 2 and suspend with
 * status id 3, as the refusal texts confirm. The order inside each test matters: edits are checked
 * against the status the module reached in the step before.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.ApiCall;

/** The rules of custom-module definitions: names, the edits of published and suspended modules, layouts and primary fields. */
class CustomModuleValidatorTest {

	/**
	 * Falls back to the message text through optString's default, so a refusal {"field":"name"}
	 * gives "name" and one with only a message gives its sentence.
	 */
	private static String message(ApiCall call) {
		JSONObject first = call.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		return first.optString("field", first.optString("message"));
	}

	/** A draft configuration module with a text field code and a numeric field count; its id. */
	static String module(String name) throws Exception {
		// Clears instances and fields before definitions, so each call starts from no modules and
		// the chosen name is free.
		sql("DELETE FROM \"CustomModuleInstance\"", "DELETE FROM \"UDFField\"", "DELETE FROM \"EntityDefinition\"");
		// Uses the same string as name and api_plural_name, so module("cm_parts") also serves
		// records at /cm_parts.
		String id = admin("POST", "/custom_modules", "{\"custom_module\":{\"name\":\"" + name + "\",\"api_plural_name\":\"" + name + "\"}}").json
				.getJSONObject("custom_module").getString("id");
		// The field named "code" is referred to in layouts as txt_code, and "count" as num_count.
		admin("POST", "/udf_fields", "{\"udf_field\":{\"name\":\"code\",\"field_type\":\"Single Line\",\"module\":{\"id\":" + id + "}}}");
		admin("POST", "/udf_fields", "{\"udf_field\":{\"name\":\"count\",\"field_type\":\"Numeric\",\"module\":{\"id\":" + id + "}}}");
		return id;
	}

	/**
	 * Builds one technician layout whose single section, named "-1", holds the given field
	 * objects.
	 */
	private static String layouts(String fields) {
		return "\"layouts\":[{\"name\":\"technician_layout\",\"sections\":[{\"name\":\"-1\",\"fields\":[" + fields + "]}]}]";
	}

	@Test
	void namesPublishingAndEditsFollowTheRules() throws Exception {
		// "parts" is refused on name while "cm_parts" is accepted by module() below; "cm_request"
		// and the plural "cm_requests" are refused on their own fields.
		assertEquals("name", message(admin("POST", "/custom_modules", "{\"custom_module\":{\"name\":\"parts\",\"api_plural_name\":\"cm_parts\"}}")));
		assertEquals("name", message(admin("POST", "/custom_modules", "{\"custom_module\":{\"name\":\"cm_request\",\"api_plural_name\":\"cm_x\"}}")));
		assertEquals("api_plural_name", message(admin("POST", "/custom_modules", "{\"custom_module\":{\"name\":\"cm_x\",\"api_plural_name\":\"cm_requests\"}}")));
		String id = module("cm_parts");
		// Publishing with no layout is refused on status.
		assertEquals("status", message(admin("PUT", "/custom_modules/" + id, "{\"custom_module\":{\"status\":{\"id\":2}}}")));
		// A layout whose fields carry no primary_field cannot be published.
		assertEquals("Mark one field of the layout as the primary field",
				message(admin("PUT", "/custom_modules/" + id, "{\"custom_module\":{\"status\":{\"id\":2}," + layouts("{\"name\":\"txt_code\"}") + "}}")));
		// A layout naming only an unknown field counts as having no fields of the module.
		assertEquals("The layout has no fields of the module",
				message(admin("PUT", "/custom_modules/" + id, "{\"custom_module\":{\"status\":{\"id\":2}," + layouts("{\"name\":\"txt_gone\"}") + "}}")));
		// All three fields are marked primary; txt_gone is dropped, the first remaining one,
		// txt_code, stays primary and num_count is turned to false, as the next two asserts show.
		JSONObject published = admin("PUT", "/custom_modules/" + id, "{\"custom_module\":{\"status\":{\"id\":2}," + layouts(
				"{\"name\":\"txt_gone\",\"primary_field\":true},{\"name\":\"txt_code\",\"primary_field\":true},{\"name\":\"num_count\",\"primary_field\":true}")
				+ "}}").json.getJSONObject("custom_module");
		assertEquals("txt_code", published.getString("primary_field"));
		assertEquals("[{\"name\":\"txt_code\",\"primary_field\":true},{\"name\":\"num_count\",\"primary_field\":false}]",
				published.getJSONArray("layouts").getJSONObject(0).getJSONArray("sections").getJSONObject(0).getJSONArray("fields").toString());
		assertEquals("A published module can only have its status changed",
				message(admin("PUT", "/custom_modules/" + id, "{\"custom_module\":{\"display_name\":\"Parts\"}}")));
		// Only a status change is let through on a published module; here it suspends the module.
		assertEquals(200, admin("PUT", "/custom_modules/" + id, "{\"custom_module\":{\"status\":{\"id\":3}}}").status);
		assertEquals("A suspended module can only have its status changed",
				message(admin("PUT", "/custom_modules/" + id, "{\"custom_module\":{\"display_name\":\"Parts\"}}")));
	}

	@Test
	void aSubFormHasOneSectionAndNoSubEntities() throws Exception {
		sql("DELETE FROM \"EntityDefinition\"");
		// A sub_form entity refuses sub_entities.
		assertEquals("sub_entities", message(admin("POST", "/custom_modules", "{\"custom_module\":{\"name\":\"cm_line\",\"api_plural_name\":\"cm_lines\","
				+ "\"entity_type\":\"sub_form\",\"sub_entities\":[{\"name\":\"notes\"}]}}")));
		// The two sections given here trigger the one-section rule.
		assertEquals("A sub-form's layout has one section", message(admin("POST", "/custom_modules", "{\"custom_module\":{\"name\":\"cm_line\","
				+ "\"api_plural_name\":\"cm_lines\",\"entity_type\":\"sub_form\",\"layouts\":[{\"sections\":[{\"fields\":[{\"name\":\"a\"}]},{\"name\":\"b\"}]}]}}")));
	}

	@Test
	void aNewPrimaryFieldOfAConfigurationNeedsAValueInEveryRecord() throws Exception {
		// Publishes first with txt_code as the primary field, so the suspend below moves the
		// primary field to num_count.
		String id = module("cm_parts");
		admin("PUT", "/custom_modules/" + id, "{\"custom_module\":{\"status\":{\"id\":2}," + layouts("{\"name\":\"txt_code\",\"primary_field\":true},{\"name\":\"num_count\"}") + "}}");
		// with no records yet, any field may become the primary one
		assertEquals(200, admin("PUT", "/custom_modules/" + id, "{\"custom_module\":{\"status\":{\"id\":3}," + layouts("{\"name\":\"txt_code\"},{\"name\":\"num_count\",\"primary_field\":true}") + "}}").status);
		// Republishes with txt_code primary, so records can be added while num_count is not yet
		// primary.
		admin("PUT", "/custom_modules/" + id, "{\"custom_module\":{\"status\":{\"id\":2}," + layouts("{\"name\":\"txt_code\",\"primary_field\":true},{\"name\":\"num_count\"}") + "}}");
		admin("POST", "/cm_parts", "{\"cm_parts\":{\"txt_code\":\"P-1\",\"num_count\":1}}");
		// This record has no count, so num_count is empty in one of the two records.
		admin("POST", "/cm_parts", "{\"cm_parts\":{\"txt_code\":\"P-2\"}}");
		String toCount = "{\"custom_module\":{\"status\":{\"id\":3}," + layouts("{\"name\":\"txt_code\"},{\"name\":\"num_count\",\"primary_field\":true}") + "}}";
		// Moving the primary field to num_count is refused while P-2 has no count.
		assertEquals("Every record of the module must have a value in the new primary field", message(admin("PUT", "/custom_modules/" + id, toCount)));
		// Fills the empty numeric column of the records, after which every record has a count and
		// the same edit passes.
		sql("UPDATE \"CustomModuleFields\" SET \"UDF_LONG1\" = 2 WHERE \"UDF_LONG1\" IS NULL");
		assertEquals(200, admin("PUT", "/custom_modules/" + id, toCount).status);
	}
}
