/*
 * Installs a widget from an uploaded zip and follows it through an update and a removal. The
 * install must unpack the package into a folder named by the widget id, leave its connection
 * unauthorized and publish its declared module with type-prefixed field names. A second package
 * staged as an attachment then replaces the files, and the delete removes the folder. A second
 * test shows that a unique key climbing out of the widgets folder is refused.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.sdpod.v3api.handlerimpl.CustomWidgetHandlerTest.upload;
import static com.calvodex.sdpod.v3api.handlerimpl.CustomWidgetHandlerTest.zip;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;

/** A widget installed from its package: its files unpacked, its modules published; then updated and removed. */
class CustomWidgetListenerTest {

	@Test
	void aWidgetIsUnpackedWithItsModulesThenReplacedAndRemoved() throws Exception {
		sql("DELETE FROM \"CustomModuleInstance\"", "DELETE FROM \"UDFField\"", "DELETE FROM \"EntityDefinition\"");
		// The package holds a manifest and index.html containing v1. The spec adds one connection
		// and one module with a required text field and a numeric field.
		JSONObject widget = upload(zip("plugin-manifest.json", "{}", "index.html", "v1"), "{\"name\":\"Loaners\",\"unique_key\":\"loaners\","
				+ "\"app\":{\"id\":61},\"connections\":[{\"link_name\":\"mailer\"}],\"modules\":[{\"name\":\"cm_loaners\",\"api_plural_name\":\"cm_loaners\","
				+ "\"fields\":[{\"name\":\"code\",\"field_type\":\"Single Line\",\"additional_attributes\":{\"nullable\":false}},"
				+ "{\"name\":\"count\",\"field_type\":\"Numeric\"}]}]}").getJSONObject("custom_widget");
		assertFalse(widget.getJSONArray("connections").getJSONObject(0).getBoolean("is_authorized"));
		JSONObject module = widget.getJSONArray("modules").getJSONObject(0);
		assertEquals("published", module.getJSONObject("status").getString("internal_name"));
		// The field named code, declared non-nullable, is expected as the primary field under its
		// prefixed name.
		assertEquals("txt_code", module.getString("primary_field"));
		// Names gain a prefix from the field type: code as Single Line becomes txt_code, and count
		// as Numeric becomes num_count.
		assertEquals("[{\"name\":\"txt_code\"},{\"name\":\"num_count\"}]", module.getJSONArray("fields").toString());
		// Files are expected under the widget id folder, and then in a subfolder named by the
		// unique key, loaners.
		File folder = new File(SDDataManager.getInstance().getRootDir() + "custom/custom_widget/" + widget.getString("id"));
		assertEquals("v1", Files.readString(new File(folder, "loaners/index.html").toPath()));
		// The freshly published module already takes records through its own plural path.
		JSONObject record = admin("POST", "/cm_loaners", "{\"cm_loaners\":{\"txt_code\":\"L-1\",\"num_count\":3}}").json.getJSONObject("cm_loaners");
		assertEquals(3, record.getInt("num_count"));
		assertFalse(record.getBoolean("is_trashed"));

		// The second package is written where attachment 63 points, with v2.html in place of
		// index.html.
		File v2 = new File(AttachmentUtil.getInstance().getAbsolutePath("att/v2.zip"));
		v2.getParentFile().mkdirs();
		Files.copy(zip("plugin-manifest.json", "{}", "v2.html", "v2").toPath(), v2.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		sql("MERGE INTO \"Attachment\" VALUES (63, 'v2.zip', 'att/v2.zip')");
		// Updating with the new file id must swap the folder contents and consume the staged zip,
		// which the next three checks show.
		assertEquals(200, admin("PUT", "/custom_widgets/" + widget.getString("id"), "{\"custom_widget\":{\"file\":{\"id\":63}}}").status);
		assertTrue(new File(folder, "loaners/v2.html").exists());
		assertFalse(new File(folder, "loaners/index.html").exists());
		assertFalse(v2.exists());
		assertEquals(200, admin("DELETE", "/custom_widgets/" + widget.getString("id"), null).status);
		assertFalse(folder.exists());
	}

	@Test
	void aUniqueKeyOutsideTheWidgetsFolderIsRefused() throws Exception {
		// Traced from custom/custom_widget/<id>/, the key ../../escape resolves to custom/escape,
		// so the test checks that no folder appears there.
		JSONObject result = upload(zip("plugin-manifest.json", "{}"), "{\"name\":\"Escape\",\"unique_key\":\"../../escape\",\"app\":{\"id\":61}}");
		assertEquals("failed", result.getJSONObject("response_status").getString("status"));
		assertFalse(new File(SDDataManager.getInstance().getRootDir() + "custom/escape").exists());
	}
}
