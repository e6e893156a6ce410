/*
 * Tests notification templates and the placeholder list through the v3 API. Each test starts with
 * no custom templates, because their TYPE begins with custom_template; built-in templates stay. A
 * template's notification_type is built as custom_template_<name>_<mode>, with the mode defaulting
 * to E-Mail and the module name capitalized. Refusals are read as "status_code field" from the
 * first message.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.ApiCall;

/** Notification templates and placeholders through the v3 servlet. */
class NotificationTemplateValidatorTest {

	@BeforeEach
	void templates() throws Exception {
		// Removes custom templates only, so the name checks and the count cap start from zero, and
		// the built-in RequesterAck_E-Mail template stays for the audit test.
		sql("DELETE FROM \"NotificationContent\" WHERE \"TYPE\" LIKE 'custom_template%'");
	}

	private static ApiCall add(String json) throws Exception {
		return admin("POST", "/notification_templates", "{\"notification_template\":" + json + "}");
	}

	private static String failure(ApiCall call) {
		JSONObject message = call.json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		// optString yields "" when the message has no field, so a refusal with code 4012 on name
		// reads "4012 name".
		return message.getInt("status_code") + " " + message.optString("field");
	}

	@Test
	void addsTemplatesWithTheirTypeModeAndDisplayName() throws Exception {
		// "request" comes back as "Request", with no mode given the mode is E-Mail, and with no
		// content the content is "".
		JSONObject mail = add("{\"name\":\"Escalation\",\"module\":\"request\",\"subject\":\"Escalated\"}").json.getJSONObject("notification_template");
		assertEquals("custom_template_Escalation_E-Mail", mail.getString("notification_type"));
		assertEquals("Request", mail.getString("module"));
		assertEquals("E-Mail", mail.getString("mode"));
		assertEquals("Escalation", mail.getString("display_name"));
		assertEquals("", mail.getString("content"));
		// The mode "sms" is stored as SMS, so the type ends in _SMS.
		JSONObject sms = add("{\"name\":\"Short\",\"module\":\"Request\",\"mode\":\"sms\",\"subject\":\"x\"}").json.getJSONObject("notification_template");
		assertEquals("custom_template_Short_SMS", sms.getString("notification_type"));
		assertEquals("SMS", admin("GET", "/notification_templates/" + sms.getString("id"), null).json.getJSONObject("notification_template").getString("mode"));
		// Renaming rebuilds the type from the new name and the stored mode.
		JSONObject renamed = admin("PUT", "/notification_templates/" + sms.getString("id"), "{\"notification_template\":{\"name\":\"Shorter\"}}").json
				.getJSONObject("notification_template");
		assertEquals("custom_template_Shorter_SMS", renamed.getString("notification_type"));
	}

	@Test
	void refusesANamelessOrTakenNameSmsAttachmentsAndTemplatesPastTheCap() throws Exception {
		add("{\"name\":\"Escalation\",\"module\":\"request\"}");
		// A name of only a space counts as missing.
		assertEquals("4012 name", failure(add("{\"name\":\" \",\"module\":\"request\"}")));
		// "escalation " differs from "Escalation" only in case and a trailing space, and it is
		// refused as taken.
		assertEquals("4008 name", failure(add("{\"name\":\"escalation \",\"module\":\"Request\"}")));
		// An SMS template may not carry attachments.
		assertEquals("4001 attachments", failure(add("{\"name\":\"Text\",\"module\":\"request\",\"mode\":\"SMS\",\"attachments\":[{\"id\":1}]}")));
		// The same name is accepted in the problem module, so the taken-name check is per module.
		assertEquals(200, add("{\"name\":\"Escalation\",\"module\":\"problem\"}").status);
		// Adds 48 Request templates; with the two Escalation templates this makes 50 custom
		// templates, 49 of them for Request, and the next add is refused with 4018.
		for (int i = 0; i < 48; i++) {
			sql("INSERT INTO \"NotificationContent\" (\"NAME\", \"MODULE\", \"TYPE\") VALUES ('t" + i + "', 'Request', 'custom_template_t" + i + "')");
		}
		assertEquals("4018 notification_template", failure(add("{\"name\":\"One too many\",\"module\":\"request\"}")));
	}

	@Test
	void auditsSubjectAndContentEditsOfABuiltInRequestTemplate() throws Exception {
		// A built-in template, present in the test data and not touched by the cleanup.
		String id = column("SELECT \"NOTIFICATIONCONTENTID\" FROM \"NotificationContent\" WHERE \"TYPE\" = 'RequesterAck_E-Mail'").get(0);
		admin("PUT", "/notification_templates/" + id, "{\"notification_template\":{\"subject\":\"New request $RequestId\"}}");
		// The change is audited under request_notification_rule as the column title, from the old
		// subject to the new one.
		assertEquals(List.of("title:Request $RequestId is created>New request $RequestId"),
				column("SELECT d.\"COLUMNNAME\" || ':' || d.\"PREV_VALUE\" || '>' || d.\"CURRENT_VALUE\" FROM \"AdminAuditHistory\" h JOIN \"AdminAuditHistoryDiff\" d "
						+ "ON d.\"HISTORYID\" = h.\"HISTORYID\" WHERE h.\"MODULE\" = 'request_notification_rule' AND h.\"ENTITYID\" = " + id));
		// Restores the built-in subject so the template is as before for other tests.
		admin("PUT", "/notification_templates/" + id, "{\"notification_template\":{\"subject\":\"Request $RequestId is created\"}}");
	}

	@Test
	void listsPlaceholdersWithTheirDollarNames() throws Exception {
		// The search criteria are sent as a body on the GET and keep only request placeholders.
		JSONArray placeholders = admin("GET", "/placeholders", "{\"list_info\":{\"search_criteria\":{\"field\":\"module\",\"condition\":\"is\",\"value\":\"request\"}}}")
				.json.getJSONArray("placeholders");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < placeholders.length(); i++) {
			names.add(placeholders.getJSONObject(i).getString("display_name"));
		}
		assertEquals(List.of("$RequestId", "$Subject", "$Requester"), names);
		assertEquals("Request", placeholders.getJSONObject(0).getJSONObject("module").getString("display_name"));
	}
}
