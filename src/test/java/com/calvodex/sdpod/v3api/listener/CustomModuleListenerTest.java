/*
 * Checks that changing a custom module's status deactivates the relationships that touch it, and
 * that deleting the module removes those relationships along with its records, fields and audit
 * rows. Another module and a relationship of its own stay behind to show the delete is limited to
 * the deleted module.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A module's relationships follow its status, and go with it, as do its records, fields and audit rows. */
class CustomModuleListenerTest {

	@Test
	void aStatusChangeReachesTheRelationshipsAndADeleteTakesWhatIsTheModules() throws Exception {
		// Starts from empty tables and seeds two published modules, 81 and 82, plus one text field
		// on 81 so that a record with txt_code can be posted.
		sql("DELETE FROM \"AdminAuditHistory\" WHERE \"MODULE\" = 'cm_parts'", "DELETE FROM \"ModuleRelationship\"",
				"DELETE FROM \"CustomModuleInstance\"", "DELETE FROM \"UDFField\"", "DELETE FROM \"EntityDefinition\"",
				"INSERT INTO \"EntityDefinition\" (\"ENTITY_ID\", \"NAME\", \"API_PLURAL_NAME\", \"ENTITY_TYPE\", \"STATUSID\", \"PERMISSION\") VALUES "
						+ "(81, 'cm_parts', 'cm_parts', 'CONFIGURATION', 2, '{}'), (82, 'cm_tools', 'cm_tools', 'CONFIGURATION', 2, '{}')",
				"INSERT INTO \"UDFField\" (\"ENTITY_ID\", \"NAME\", \"FIELD_TYPE\", \"COLUMN_NAME\") VALUES (81, 'txt_code', 'Single Line', 'UDF_CHAR1')");
		for (int i = 0; i < 102; i++) {
			// Even i makes 81 the entity and odd i makes it the related entity, so all 102 rows
			// touch module 81, 51 from each side.
			sql("INSERT INTO \"ModuleRelationship\" (\"NAME\", \"ENTITY_ID\", \"RELATED_ENTITY_ID\") VALUES ('r" + i + "', " + (i % 2 == 0 ? "81, 82" : "82, 81") + ")");
		}
		// This row links 82 to itself and never involves 81, so it must stay active and survive
		// the delete.
		sql("INSERT INTO \"ModuleRelationship\" (\"NAME\", \"ENTITY_ID\", \"RELATED_ENTITY_ID\") VALUES ('other', 82, 82)");
		admin("POST", "/cm_parts", "{\"cm_parts\":{\"txt_code\":\"P-1\"}}");
		// Posting one record leaves exactly one audit row, an add, which the module delete must
		// later remove.
		assertEquals(List.of("add"), column("SELECT \"OPERATION\" FROM \"AdminAuditHistory\" WHERE \"MODULE\" = 'cm_parts'"));
		assertEquals(200, admin("PUT", "/custom_modules/81", "{\"custom_module\":{\"status\":{\"id\":3}}}").status);
		// After status 3, every relationship touching 81 reads FALSE and only the self-link reads
		// TRUE. ORDER BY 1 sorts the concatenated text, so FALSE=102 comes before TRUE=1.
		assertEquals(List.of("FALSE=102", "TRUE=1"), column("SELECT \"ISACTIVE\" || '=' || COUNT(*) FROM \"ModuleRelationship\" GROUP BY \"ISACTIVE\" ORDER BY 1"));
		assertEquals(200, admin("DELETE", "/custom_modules/81", null).status);
		assertEquals(List.of("other"), column("SELECT \"NAME\" FROM \"ModuleRelationship\""));
		// UNION ALL of both id columns is empty only if both tables are empty. Only module 81 had
		// rows in either table.
		assertEquals(List.of(), column("SELECT \"INSTANCE_ID\" FROM \"CustomModuleInstance\" UNION ALL SELECT \"FIELDID\" FROM \"UDFField\""));
		assertEquals(List.of(), column("SELECT \"MODULE\" FROM \"AdminAuditHistory\" WHERE \"MODULE\" = 'cm_parts'"));
	}
}
