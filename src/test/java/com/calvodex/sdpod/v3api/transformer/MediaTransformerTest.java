/*
 * Checks how the v3 API shows a request's media and an attachment. Before each test, a request is
 * created through the API and one image row and one video row are written straight into the shared
 * media table. The tests then read them back with GET calls and check the URL, size and primary
 * flag of each. The failure helper turns a refused write into a "status_code field" string, so
 * each refusal is checked with one comparison.
 */
package com.calvodex.sdpod.v3api.transformer;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;

/** Images, videos and attachments of a record as the v3 servlet shows them. */
class MediaTransformerTest {

	private String request;

	@BeforeEach
	void requestWithMedia() throws Exception {
		// The in-memory database is shared by every test class, so this clears the table first.
		// Otherwise media ids 81 and 82 from an earlier run would clash with the rows inserted
		// below.
		sql("DELETE FROM \"RequestMedia\"");
		request = admin("POST", "/requests", "{\"request\":{\"subject\":\"Broken screen\"}}").json.getJSONObject("request").getString("id");
		// There is one image of 2048 bytes that is not primary and one primary video. 2048 / 1024
		// gives the "2.00 KB" display value checked further down.
		sql("INSERT INTO \"RequestMedia\" (\"MEDIAID\", \"WORKORDERID\", \"NAME\", \"CONTENTTYPE\", \"FILESIZE\", \"PATH\", \"PRIMARY\", \"MEDIATYPE\") VALUES "
				+ "(81, " + request + ", 'front.png', 'image/png', 2048, 'images/front.png', FALSE, 'image'), "
				+ "(82, " + request + ", 'crack.mp4', 'video/mp4', 500, 'videos/crack.mp4', TRUE, 'video')");
	}

	@Test
	void imagesAndVideosCarryTheirContentUrlSizeAndPrimaryFlag() throws Exception {
		JSONObject record = admin("GET", "/requests/" + request, null).json.getJSONObject("request");
		// one table holds both: each lists its own kind
		JSONArray images = record.getJSONArray("images");
		JSONArray videos = record.getJSONArray("videos");
		assertEquals(1, images.length());
		assertEquals(1, videos.length());
		assertEquals("/api/v3/requests/" + request + "/images/81", images.getJSONObject(0).getString("content-url"));
		assertEquals("/api/v3/requests/" + request + "/videos/82", videos.getJSONObject(0).getString("content-url"));
		assertEquals("2.00 KB", images.getJSONObject(0).getJSONObject("size").getString("display_value"));
		// This passes when the image has no "primary" key at all, or has it set to false.
		assertFalse(images.getJSONObject(0).has("primary") && images.getJSONObject(0).getBoolean("primary"));
		assertEquals(true, videos.getJSONObject(0).getBoolean("primary"));
		// The per-request videos list must hold only the video, not the image from the same table.
		assertEquals(1, admin("GET", "/requests/" + request + "/videos", null).json.getJSONArray("videos").length());
	}

	@Test
	void anAttachmentCarriesItsContentUrlAndTheSizeOfItsFile() throws Exception {
		// MERGE lets a rerun reuse attachment 83 without a duplicate-key error.
		sql("MERGE INTO \"Attachment\" VALUES (83, 'report.txt', 'att/report.txt')");
		// The size is read from the file on disk, so the file must exist at the path the row
		// names. "twelve bytes" is 12 ASCII characters, which writeString stores as 12 bytes.
		File file = new File(AttachmentUtil.getInstance().getAbsolutePath("att/report.txt"));
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "twelve bytes");
		JSONArray list = admin("GET", "/attachments", "{\"list_info\":{\"search_criteria\":{\"field\":\"id\",\"condition\":\"is\",\"value\":83}}}")
				.json.getJSONArray("attachments");
		assertEquals("/api/v3/attachments/83", list.getJSONObject(0).getString("content-url"));
		assertEquals(12, list.getJSONObject(0).getJSONObject("size").getLong("value"));
	}

	@Test
	void aFileRecordNeedsAnUploadAndKeepsItsPath() throws Exception {
		// The write carries a path but no uploaded file, so it is refused with 4012 on the field
		// "file".
		JSONObject refused = admin("POST", "/requests/" + request + "/images", "{\"request_image\":{\"name\":\"x.png\",\"path\":\"../x.png\"}}").json;
		assertEquals("4012 file", failure(refused));
		// Changing the path of an existing image is refused with 4009 on the field "path".
		JSONObject locked = admin("PUT", "/requests/" + request + "/images/81", "{\"request_image\":{\"path\":\"../../etc/passwd\"}}").json;
		assertEquals("4009 path", failure(locked));
	}

	private static String failure(JSONObject result) {
		JSONObject message = result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		// optString gives an empty string when the message has no field, which would produce "4012
		// " with a trailing space.
		return message.getInt("status_code") + " " + message.optString("field");
	}
}
