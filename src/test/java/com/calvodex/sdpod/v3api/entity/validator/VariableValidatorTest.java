/*
 * Tests global-variable groups: duplicate names in a group are refused, and an encrypted value is
 * not stored as given. An edit that names an encrypted variable without a value is refused through
 * admin() but accepted through call() with a final true argument, and in that case the stored
 * value is kept.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.sdpod.v3api.ApiCall.call;
import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Global variables in a group: names once each, encrypted values stored encrypted, kept on a web client's edit that gives none. */
class VariableValidatorTest {

	/**
	 * Reads the stored value of the token variable; it is compared before and after the edits.
	 */
	private static final String STORED = "SELECT \"VARIABLEVALUE\" FROM \"GlobalVariable\" WHERE \"NAME\" = 'token'";

	@Test
	void variablesAreAddedOnceEachAndAnEncryptedValueIsStoredEncrypted() throws Exception {
		// Clears all groups, so the names host and token occur only once in the table.
		sql("DELETE FROM \"GlobalVariableGroup\"");
		// Two variables both named a are refused with 400.
		assertEquals(400, admin("POST", "/variable_groups", "{\"variable_group\":{\"name\":\"Dup\",\"variables\":[{\"name\":\"a\",\"value\":\"1\"},"
				+ "{\"name\":\"a\",\"value\":\"2\"}]}}").status);
		String group = admin("POST", "/variable_groups", "{\"variable_group\":{\"name\":\"Mail\",\"variables\":[{\"name\":\"host\",\"value\":\"smtp.local\"},"
				+ "{\"name\":\"token\",\"value\":\"s3cret\",\"is_encrypted\":true}]}}").json.getJSONObject("variable_group").getString("id");
		assertEquals(List.of("smtp.local"), column("SELECT \"VARIABLEVALUE\" FROM \"GlobalVariable\" WHERE \"NAME\" = 'host'"));
		String stored = column(STORED).get(0);
		// The stored value of the encrypted variable differs from what was sent.
		assertNotEquals("s3cret", stored);
		String token = column("SELECT \"VARIABLEID\" FROM \"GlobalVariable\" WHERE \"NAME\" = 'token'").get(0);
		String edit = "{\"variable_group\":{\"variables\":[{\"id\":" + token + ",\"name\":\"token\",\"is_encrypted\":true}]}}";
		// The edit gives no value, and through admin() it is refused.
		assertEquals(400, admin("PUT", "/variable_groups/" + group, edit).status);
		// The same edit through call() with a final true argument is accepted.
		assertEquals(200, call("PUT", "/variable_groups/" + group, "administrator-authtoken", edit, true).status);
		// That accepted edit left the stored cipher text as it was.
		assertEquals(List.of(stored), column(STORED));
		// a value given through the group without is_encrypted: the stored flag holds, the new value is encrypted
		admin("PUT", "/variable_groups/" + group, "{\"variable_group\":{\"variables\":[{\"id\":" + token + ",\"name\":\"token\",\"value\":\"n3w\"}]}}");
		// Without is_encrypted the new value is still stored differently from n3w, and the old
		// stored value is replaced.
		assertNotEquals(List.of(stored), column(STORED));
		assertNotEquals(List.of("n3w"), column(STORED));
	}
}
