/*
 * Runs a custom font through the v3 servlet from upload to delete. Creating it moves the uploaded
 * file into a per-font folder, and enabling it writes an @font-face rule to a shared stylesheet.
 * Renaming it carries the new name into the rich text font setting and the personalised theme
 * data. Deleting it removes the folder, empties the stylesheet and puts the default family back.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;

/** Custom fonts through the v3 servlet: the uploaded file kept, the stylesheet rewritten, the theme following a rename and a delete. */
class FontEntityListenerTest {

	@Test
	void aFontIsAddedEnabledRenamedAndDeletedWithItsFileStylesheetAndTheme() throws Exception {
		// Attachment 91 names the upload. Setting the rta font-family to Lato beforehand gives the
		// rename and the delete a setting that refers to this font.
		sql("DELETE FROM \"CustomFonts\"", "MERGE INTO \"Attachment\" VALUES (91, 'Lato.woff2', 'att/Lato.woff2')",
				"MERGE INTO \"GlobalConfig\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\") KEY (\"CATEGORY\", \"PARAMETER\") VALUES ('rta', 'font-family', 'Lato')");
		File upload = new File(AttachmentUtil.getInstance().getAbsolutePath("att/Lato.woff2"));
		upload.getParentFile().mkdirs();
		// The contents read font, so the kept copy can be recognised by its contents after the
		// move.
		Files.writeString(upload.toPath(), "font");
		String id = admin("POST", "/fonts", "{\"fonts\":{\"name\":\"Lato\",\"type\":\"newfontfile\",\"style\":\"Lato\",\"font_file\":{\"id\":91}}}").json
				.getJSONObject("fonts").getString("id");
		String root = SDDataManager.getInstance().getRootDir();
		File kept = new File(root + "custom/font/" + id + "/Lato.woff2");
		// The file must be copied to custom/font/<id>/ under its own name, and the upload itself
		// must be gone.
		assertEquals("font", Files.readString(kept.toPath()));
		assertFalse(upload.exists());
		admin("PUT", "/fonts/" + id, "{\"fonts\":{\"is_enabled\":true}}");
		File css = new File(root + "custom/style/custom_font.css");
		// The url is built from the font id and file name, and the format woff2 matches the file
		// extension.
		assertEquals("@font-face { font-family: 'Lato'; src: url('/custom/font/" + id + "/Lato.woff2') format('woff2'); font-weight: normal; "
				+ "font-style: normal;}", Files.readString(css.toPath()));
		admin("PUT", "/fonts/" + id, "{\"fonts\":{\"name\":\"Lato Light\",\"style\":\"Lato Light\"}}");
		assertEquals(List.of("Lato Light"), column("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"CATEGORY\" = 'rta'"));
		// The rename must reach both the global rta setting and the stored theme data.
		assertTrue(column("SELECT \"DATA\" FROM \"GlobalPersonalize\"").get(0).contains("Lato Light"));
		assertEquals(200, admin("DELETE", "/fonts/" + id, null).status);
		assertFalse(kept.getParentFile().exists());
		// With no fonts left, the stylesheet file stays but is empty, and the rta family falls
		// back to Roboto, Arial.
		assertEquals("", Files.readString(css.toPath()));
		assertEquals(List.of("Roboto, Arial"), column("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"CATEGORY\" = 'rta'"));
	}
}
