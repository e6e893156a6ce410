/*
 * Drives the relationship import wizard through its MVC action as the administrator. A spreadsheet
 * built on disk is uploaded and its header row is read. A column map is posted, then the
 * CIRelationships rows and the failed-row sheet are checked. Every step goes to the same action
 * and differs only in its operation parameter, so the upload, the saved map and the failed rows
 * are kept by the action between calls, and the order upload, map, add, download matters. A second
 * test checks which callers are turned away.
 */
package com.adventnet.servicedesk.cmdb.action;

import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.mvc.PageCall;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** The CI relationship import wizard through the MVC: upload, headers, the field map, the rows added or failed, the sheets to download. */
class ImportCIRelationshipsActionTest {

	private static final String ADMIN = "administrator-authtoken";

	/**
	 * Writes each string as a text cell at column c, row r of one sheet, so rows[0] becomes the
	 * header row; the file is a fresh temporary .xls, and write must come before close, which ends
	 * the workbook.
	 */
	private static File sheet(String[][] rows) throws Exception {
		File file = File.createTempFile("relationships", ".xls");
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		WritableSheet sheet = workbook.createSheet("Sheet1", 0);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		workbook.write();
		workbook.close();
		return file;
	}

	/**
	 * Copies the extra parameters so an immutable map such as Map.of() can be passed, then adds
	 * the wizard operation; upload is null on every step here except parseHeaders.
	 */
	private static PageCall step(String operation, Map<String, String> more, File upload) throws Exception {
		Map<String, String> params = new java.util.HashMap<>(more);
		params.put("operation", operation);
		return PageCall.call("/ImportCIRelationships.do", ADMIN, params, upload);
	}

	@Test
	void relationshipsAreImportedRowByRowAndTheFailedRowsCanBeDownloaded() throws Exception {
		com.calvodex.servicedesk.TestDatabase.clearAssets();
		// Two CIs are named web01 with different CITYPEID values, so the sheet's 'web01##Server'
		// has to be told apart by the text after ##; the expected 901-5-902 below shows it
		// resolves to 901, not 904.
		sql("INSERT INTO \"CI\" (\"CIID\", \"CINAME\", \"CITYPEID\") VALUES (901, 'web01', 3), (902, 'Payroll', 20), (903, 'db01', 3), (904, 'web01', 2)");
		// With no operation the action opens the wizard's first page.
		assertEquals("/jsp/cmdb/ImportCIRelationships1.jsp", PageCall.call("/ImportCIRelationships.do", ADMIN, Map.of(), null).forward);
		// The blank third row is not counted: the status below reports three rows, the two valid
		// ones and the nowhere01 row; the lower-case 'depends on' is still accepted, since
		// 902-1-903 is written.
		File upload = sheet(new String[][] { { "From", "Relationship", "To" }, { "web01##Server", "Runs", "Payroll##IT Service" }, { "", "", "" },
				{ "Payroll", "depends on", "db01" }, { "Payroll", "Depends On", "nowhere01" } });
		assertEquals("/jsp/cmdb/ImportCIRelationships2.jsp", step("parseHeaders", Map.of(), upload).forward);
		// another user's upload leaves this one's sheet
		File other = new File("Attachments/CMDB/11/CIRelationships_11.xls");
		// The parent folders are made so the copy has somewhere to land.
		other.getParentFile().mkdirs();
		java.nio.file.Files.copy(upload.toPath(), other.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		assertEquals("/jsp/cmdb/ImportCIRelationships2.jsp", step("parseHeaders", Map.of(), upload).forward);
		assertEquals(true, other.exists());
		// A map naming only the first CI column is refused: the action sends the wizard back to
		// its first page and sets the failure message.
		PageCall unmapped = step("addRelationship", Map.of("fieldHeaderMap", "{\"ae.cmdb.importcirelationships.ci1\":\"From\"}"), null);
		assertEquals("/jsp/cmdb/ImportCIRelationships1.jsp " + "The rows could not be read with the columns mapped", unmapped.forward + " " + unmapped.attributes.get("operation_failed_simple"));
		// Headers come back in sheet order, and the fields array pairs each field with the header
		// mapped to it.
		JSONObject map = new JSONObject(step("getFieldHeaderMap", Map.of(), null).text());
		assertEquals("[\"From\",\"Relationship\",\"To\"]", map.getJSONArray("headers").toString());
		assertEquals("Relationship", map.getJSONArray("fields").getJSONObject(1).getString("header"));
		PageCall result = step("addRelationship", Map.of("fieldHeaderMap", "{\"ae.cmdb.importcirelationships.ci1\":\"From\","
				+ "\"ae.cmdb.admin.relationship.type\":\"Relationship\",\"ae.cmdb.importcirelationships.ci2\":\"To\"}"), null);
		// Three rows read, two written, one failed.
		assertEquals("{\"total\":3,\"successCount\":2,\"failureCount\":1}", result.attributes.get("status"));
		// Each relationship reads as CIID1-RELATIONSHIPTYPEID-CIID2, sorted so the list compares
		// in a fixed order.
		assertEquals(List.of("901-5-902", "902-1-903"), column("SELECT \"CIID1\" || '-' || \"RELATIONSHIPTYPEID\" || '-' || \"CIID2\" FROM \"CIRelationships\" ORDER BY 1"));
		// The failed-row sheet has a header row plus one row per failure, two rows here, with the
		// To value in column 2 and the reason in column 3.
		Sheet failed = Workbook.getWorkbook(new ByteArrayInputStream(step("getErrorXLS", Map.of(), null).bytes())).getSheet(0);
		assertEquals(2, failed.getRows());
		assertEquals("nowhere01", failed.getCell(2, 1).getContents());
		assertEquals("The CI nowhere01 is not found", failed.getCell(3, 1).getContents());
		// the next import finds the columns mapped before
		assertEquals("From", new JSONObject(step("getFieldHeaderMap", Map.of(), null).text()).getJSONArray("fields").getJSONObject(0).getString("header"));
		// The sample sheet is written at startup, so the test writes it before asking for it.
		com.calvodex.servicedesk.servlet.StartupListener.writeSampleSheets();
		assertEquals("web01##Server", Workbook.getWorkbook(new ByteArrayInputStream(step("getSampleXLS", Map.of(), null).bytes())).getSheet(0).getCell(0, 1)
				.getContents());
	}

	@Test
	void onlyCMDBTechniciansWhoModifyInventoryMayImport() throws Exception {
		// User 13 holds only role 20 and signs in with its own authtoken.
		sql("MERGE INTO \"AaaUser\" (\"USER_ID\", \"FIRST_NAME\") VALUES (13, 'cmdb only')", "MERGE INTO \"APIKey\" VALUES ('cmdb-authtoken', 13)",
				"MERGE INTO \"AaaUserRole\" VALUES (13, 20)");
		// Each refusal takes its own form: the requester is redirected to the error page, the
		// role-20 user is forwarded to it, and a call with no authtoken gets 401.
		assertEquals("/jsp/AuthError.jsp", PageCall.call("/ImportCIRelationships.do", "requester-authtoken", Map.of(), null).redirect);
		assertEquals("/jsp/AuthError.jsp", PageCall.call("/ImportCIRelationships.do", "cmdb-authtoken", Map.of(), null).forward);
		assertEquals(401, PageCall.call("/ImportCIRelationships.do", null, Map.of(), null).status);
	}
}
