/*
 * Builds widget zip files on disk and posts them through an APIRequest as user 1, then checks the
 * first error message of each refused package and the name of an accepted one. The upload helper
 * empties the widgets and upserts app 61 before every call, so each upload starts from the same
 * rows. openHandles counts this process's descriptors on a file through /proc/self/fd, which lets
 * the tests check that a refused or read package is left closed. A last test turns the
 * CUSTOM_WIDGET setting off and expects 403 from both the widget and the app endpoints.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;

/** A custom widget package: the entries of its zip and its manifest checked before it is added. */
public class CustomWidgetHandlerTest {

	/** A zip of the entries given as name, text, name, text... */
	public static File zip(String... entries) throws Exception {
		File zip = File.createTempFile("widget", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entries alternate name and text, so an odd number of arguments throws
			// ArrayIndexOutOfBoundsException on the last name.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	/** The message of a POST of the zip to custom_widgets/upload by the administrator, with the widget's input. */
	public static JSONObject upload(File zip, String widget) throws Exception {
		sql("DELETE FROM \"CustomWidget\"", "MERGE INTO \"CustomApp\" (\"APPID\", \"NAME\", \"LOCATIONS\", \"ROLES\") VALUES (61, 'Loaner desk', "
				+ "'[\"request.rightpanel\"]', '[\"SDSiteAdmin\"]')");
		InputData input = new InputData(new JSONObject().put("custom_widget", new JSONObject(widget)));
		// The widget JSON sits under custom_widget, and the zip is attached as the uploaded file
		// widget.zip.
		input.getFileList().add(new UploadedFileItem("widget.zip", zip, "application/zip"));
		APIRequest request = new APIRequest(Entity.getByName("custom_widget"), null, EntityOperation.ADD, "upload", input, 1L);
		// The client flag and the thread-local user id are set before execute, so the request runs
		// as a client call by user 1.
		request.requestPolicy.fromClient = true;
		MDHThreadLocal.setUserId(1L);
		return request.execute().getResultJSON(EntityOperation.ADD);
	}

	/** The descriptors this process holds open on the file. */
	private static long openHandles(File file) throws Exception {
		String path = file.getCanonicalPath();
		// Each entry in /proc/self/fd is a link to what that descriptor holds. The path is made
		// canonical so it can match those link targets, and a link that can't be read counts as no
		// match.
		try (java.util.stream.Stream<java.nio.file.Path> fds = java.nio.file.Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return java.nio.file.Files.readSymbolicLink(fd).toString().equals(path);
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	private static String failure(JSONObject result) {
		// Only the first message is read, so each case below must fail on a single check.
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	@Test
	void anUploadNeedsAllowedEntriesAndAManifestAtTheRoot() throws Exception {
		String widget = "{\"name\":\"Loaners\",\"unique_key\":\"loaners\",\"app\":{\"id\":61}}";
		// A manifest at the root does not save a package that also holds a disallowed entry such
		// as run.exe.
		assertEquals("The package holds a file of a type that a custom widget may not have",
				failure(upload(zip("plugin-manifest.json", "{}", "run.exe", "x"), widget)));
		File refused = zip("README", "x");
		assertEquals("The package holds a file of a type that a custom widget may not have", failure(upload(refused, widget)));
		// The refused zip must not stay open after the request.
		assertEquals(0, openHandles(refused));
		// For an upload, a manifest inside a folder does not count as being at the root.
		assertEquals("Upload a zip package with plugin-manifest.json at its root", failure(upload(zip("app/plugin-manifest.json", "{}"), widget)));
		assertEquals("The package's plugin-manifest.json could not be read", failure(upload(zip("plugin-manifest.json", "{nope"), widget)));
		// A root manifest holding any parsable JSON, even {}, is accepted, and the result carries
		// the name from the widget input.
		assertEquals("Loaners", upload(zip("plugin-manifest.json", "{}", "app/index.html", "<p>"), widget).getJSONObject("custom_widget").getString("name"));
	}

	@Test
	void theManifestOfAnUploadIsReadFromAnyFolder() throws Exception {
		// Unlike an upload, the manifest endpoint finds plugin-manifest.json under app/.
		File zip = zip("app/plugin-manifest.json", "{\"name\":\"Loaners\"}");
		File kept = new File(AttachmentUtil.getInstance().getAbsolutePath("att/manifest.zip"));
		kept.getParentFile().mkdirs();
		java.nio.file.Files.copy(zip.toPath(), kept.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The copy under att/ is registered as attachment 62, which the endpoint looks up by
		// file_id.
		sql("MERGE INTO \"Attachment\" VALUES (62, 'manifest.zip', 'att/manifest.zip')");
		assertEquals("Loaners", admin("GET", "/custom_widgets/manifest?file_id=62", null).json.getJSONObject("custom_widgets").getString("name"));
		assertEquals(0, openHandles(kept));
	}

	@Test
	void theirOperationsAreRefusedWhileCustomWidgetsAreDisabled() throws Exception {
		sql("UPDATE \"GlobalConfig\" SET \"PARAMVALUE\" = 'false' WHERE \"CATEGORY\" = 'CUSTOM_WIDGET'");
		try {
			assertEquals(403, admin("GET", "/custom_widgets/manifest?file_id=62", null).status);
			assertEquals(403, admin("GET", "/custom_apps/location_based?context=request.rightpanel", null).status);
		} finally {
			// The setting is restored in finally, so later tests see widgets enabled even after a
			// failed assertion.
			sql("UPDATE \"GlobalConfig\" SET \"PARAMVALUE\" = 'true' WHERE \"CATEGORY\" = 'CUSTOM_WIDGET'");
		}
	}
}
