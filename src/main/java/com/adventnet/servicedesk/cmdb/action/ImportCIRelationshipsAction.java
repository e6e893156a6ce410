/*
 * Runs a step-by-step wizard that imports CI relationships from an uploaded spreadsheet, with the
 * "operation" request parameter choosing the step. The steps are: show the upload form, save the
 * upload and read its header row, return the field-to-header mapping as JSON, add each row through
 * ImportCIRelationshipUtil, and download either the failed-rows workbook or a sample file. Steps
 * share state only through files under ./Attachments/CMDB/<userID>/, namely
 * CIRelationships_<userID>.xls and Errors_<userID>.xls. So parseHeaders must run before
 * getFieldHeaderMap and addRelationship, and addRelationship must run before getErrorXLS. Every
 * request first passes a role check and a check that "time" is numeric.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.cmdb.util.ImportCIRelationshipUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.utils.XLSImportUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Sheet;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ImportCIRelationshipsAction {

	private Logger logger = Logger.getLogger(ImportCIRelationshipsAction.class.getName());

	/**
	 * Returns the forward named by the chosen step. It returns null after a redirect. For the JSON
	 * and download steps the response is written directly, and the still-null forward name is
	 * passed to findForward.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		String time = req.getParameter("time");
		
		//Checking the user role and the time parameter
		boolean isParamsValid = true;
		// This first gate checks the EnableCMDB role for the current user without using the
		// request.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")){
			isParamsValid = false;
		}
		try {
			// The value is parsed only to reject bad input and is then discarded. For example,
			// "abc" throws NumberFormatException and redirects to AuthError.jsp, while a missing
			// time passes.
			if(time != null) {
				Long.valueOf(Long.parseLong(time));
			}
		}
		catch(Exception ex) {
			isParamsValid = false;
		}
		
		if(!isParamsValid) {
			// Returning null after the redirect keeps the caller from rendering a forward on a
			// committed response.
			res.sendRedirect("/jsp/AuthError.jsp");
			return null;
		}
		
		String forward=null;
		SDResourceBundle bnd=new SDResourceBundle(req);
		req.setAttribute("tabName",bnd.getString("sdp.header.cmdb"));
		
		String userID = ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString();
		// This second gate needs the EnableCMDB and ModifyInventoryWS roles, checked against the
		// logged-in user's ID.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole(new String[] {"EnableCMDB", "ModifyInventoryWS"}, new Long(userID),true)){
			return mapping.findForward("AuthError");
		}


		String operation = null;
		logger.log(Level.INFO, req.getParameter("operation"));
		// A missing operation and "openCIRelImport" both fall to getXLS, which shows the first
		// wizard page.
		if((req.getParameter("operation")!=null) && !"openCIRelImport".equals(req.getParameter("operation"))){
			operation=req.getParameter("operation");
		}else{
			operation="getXLS";
		}
		
		if(operation.equals("getXLS")){

			forward = "importWizard1";

		}

		else if(operation.equals("parseHeaders")){

			// The whole per-user directory is removed before each upload, so no upload or error
			// workbook from an earlier import survives.
			cleanup(userID);
			
			if(req.getAttribute("MULTIPART_FORM_REQUEST")!=null){
				ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST");
				// Only the first uploaded item is read.
				UploadedFileItem uploadedFileItem = fileList.get(0);
				
				// An upload error is mapped to a message through its error code, and the user
				// stays on step one.
				if(uploadedFileItem.getException()!=null){
					String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
					req.setAttribute("operation_failed_simple", str);
					forward = "importWizard1";
				}else{
					long fileSize = uploadedFileItem.getFileSize();
					// The name is fixed per user, so later steps and getXLS can find the upload
					// from the user ID alone.
					String fileName = "CIRelationships_"+userID+".xls";
					String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("CMDB").append(File.separator).append(userID).append(File.separator).toString();
					File attachmentsDir= new File(filePath);
					// mkdirs rebuilds the full directory chain that cleanup just removed.
					attachmentsDir.mkdirs();
					
					try {
						FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath, fileName));
					}
					catch (Exception e) {
						e.printStackTrace();
						req.setAttribute("operation_failed_simple", bnd.getString("sdp.common.file.notmoved"));
						return mapping.findForward("importWizard1");
					}
					
					// Returns null if the saved copy cannot be opened or parsed.
					Sheet xls = getXLS(userID);
					
					ArrayList headers = XLSImportUtil.getInstance().getXLSHeaders(xls);
										
					// 10485760 is 10 × 1024 × 1024 bytes, i.e. 10 MB. The size reported for the
					// upload is compared, and a larger file returns to step one with a message.
					if(fileSize > 10485760){

						req.setAttribute("file_size_limit_exceeded", bnd.getString("ae.cmdb.importcirelationships.error.maxfilesize"));
						forward = "importWizard1";

					}
					else {
						if(headers == null || headers.size() == 0){

							req.setAttribute("operation_failed_simple", bnd.getString("sdp.contract.import.noHeader"));
							forward = "importWizard1";
						}
						else {
							forward = "importWizard2";						
						}
						// The file transfer is logged whenever the size is within the limit,
						// whether or not headers were found.
						SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(req),
								fileName, fileSize, filePath,ServiceDeskUtil.getInstance().getUserId(),
								"CI Relationship import using xls", SDPAPIUtil.getClientIP(req), true);
					}
				}
			}
		}
		else if(operation.equals("getFieldHeaderMap")){
			// Pairs the saved upload's header names with the field map stored under the
			// ImportCIRelationships key and writes the JSON straight to the response.
			Sheet xls = getXLS(userID);
			ArrayList headers = XLSImportUtil.getInstance().getXLSHeaders(xls);
			LinkedHashMap map = XLSImportUtil.getInstance().getFieldHeaderMap("ImportCIRelationships");
			String data = XLSImportUtil.getInstance().getFieldHeaderMapAsJSON(map, headers);
									
			res.setContentType("application/json");
			res.getWriter().write(data);
		}
		else if(operation.equals("addRelationship")){

			// The client JSON maps field keys to chosen column headers. Each value is cast to
			// String, so a non-string value throws ClassCastException.
			JSONObject mapJson = new JSONObject(req.getParameter("fieldHeaderMap"));
			HashMap fieldHeaderMap = new HashMap();
			for(Iterator e=mapJson.keys(); e.hasNext();){
				String field=(String)e.next();
				String header=(String)mapJson.get(field);
				fieldHeaderMap.put(field,header);
			}
			
			// Stored under the same ImportCIRelationships key that the getFieldHeaderMap step
			// reads.
			XLSImportUtil.getInstance().saveHeaders("ImportCIRelationships", fieldHeaderMap);
			
			Sheet xls=getXLS(userID);
			String status = handleXLS(xls, userID, fieldHeaderMap, req);
			req.setAttribute("status", status);
			// The rows could not all be read: the first step says so.
			if (status == null) {
				req.setAttribute("operation_failed_simple", bnd.getString("ae.cmdb.importcirelationships.error.rows"));
				return mapping.findForward("importWizard1");
			}
			
			// The three counts fill the message placeholders in the order total, success, failure.
			// For example, 10 rows with 7 added and 3 rejected give 10, 7, 3.
			JSONObject statusobj = new JSONObject(status);
			String message = bnd.getString("ae.cmdb.importcirelationships.statusmsg",new Integer[]{Integer.parseInt(statusobj.get("total").toString()),Integer.parseInt(statusobj.get("successCount").toString()),Integer.parseInt(statusobj.get("failureCount").toString())});
			ServiceDeskUtil.getInstance().populateSystemLog("CMDB","Import CI Relationships",message,"",2,2);
			forward = "result";
		}
		else if(operation.equals("getErrorXLS")){
			try {
				// This is the same path that handleXLS writes the failed rows to.
				String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("CMDB").append(File.separator).append(userID).append(File.separator).append("Errors_").append(userID).append(".xls").toString();
			    File file = new File(filePath);
				byte[] bytes=FileUtils.readFileToByteArray(file);
				res.setContentLength(bytes.length);
				res.setHeader("Content-disposition", "attachment; filename=Failed_Rows.xls");
				res.setHeader("Pragma", "public");
				res.setHeader("Cache-Control", "max-age=0");
				OutputStream outi= res.getOutputStream();
				// The whole file is read into memory, written in one call, and the stream is
				// closed, so nothing else can be written to this response.
				outi.write(bytes);
				outi.close();
				SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(req),
						file.getName(), file.length(),
						file.getParent(),ServiceDeskUtil.getInstance().getUserId(),
						"Download failed CI relationship during xls import", SDPAPIUtil.getClientIP(req), false);
			} catch (Exception e) {
				// On failure the error is only logged and no body is sent.
				logger.log(Level.SEVERE, "Error reading error file", e);
			}
		}
		else if(operation.equals("getSampleXLS")){
			try {
				final String sep = File.separator;
				final String basePath = SDDataManager.getInstance().getRootDir() + sep;
				String filePath= basePath + sep + "cmdb" + sep + "files" +sep+"sample_ci_relationships.xls";
			    File file = new File(filePath);
				byte[] bytes=FileUtils.readFileToByteArray(file);
				res.setContentLength(bytes.length);
				res.setHeader("Content-disposition", "attachment; filename=sample_ci_relationships.xls");
				res.setHeader("Pragma", "public");
				res.setHeader("Cache-Control", "max-age=0");
				OutputStream outi= res.getOutputStream();
				outi.write(bytes);
				outi.close();
				SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(req),
						file.getName(), file.length(),
						file.getParent(),ServiceDeskUtil.getInstance().getUserId(),
						"Sample CI Relationship xls ", SDPAPIUtil.getClientIP(req), false);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error reading sample file", e);
			}
		}
		return mapping.findForward(forward);
	}
	
	/**
	 * Recursively removes ./Attachments/CMDB/<userID>, including the upload and any error
	 * workbook.
	 */
	public void cleanup(String userID) throws Exception{
		String path = "." + File.separator + "Attachments" + File.separator + "CMDB" + File.separator + userID;
		delete(new File(path));
	}

	/**
	 * Children are deleted before their directory because File.delete fails on a non-empty
	 * directory. Return values are ignored.
	 */
	void delete(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()){
				delete(c);
			}

		}
		f.delete();
	}

	/**
	 * Opens the saved upload and parses its sheet. Any failure is logged and yields null. The
	 * stream is closed in finally, and an IOException from close propagates.
	 */
	public Sheet getXLS(String userID) throws IOException{
		File xlsFile = null;
		XLSParser xlsParser = new XLSParser();
		String fileName = "CIRelationships_"+userID+".xls";
		String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("CMDB").append(File.separator).append(userID).append(File.separator).toString();
		
		FileInputStream fis=null;
		try {
			File path= new File(filePath);
			xlsFile = new File(path, fileName);
			fis=new FileInputStream(xlsFile);
			Sheet xls = xlsParser.getSheet(fis);

			return xls;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception obtaining saved xls file", e);
		}
		finally{
			if(fis!=null){
				fis.close();
			}
		}
		return null;

	}

	/**
	 * Row 0 is the header row, so rows 1 to rowCount-1 are processed. total starts at rowCount-1
	 * and drops by one per EMPTYROW. For example, with rowCount 6, one empty row, three successes
	 * and one failure, the result is total 4, successCount 3, failureCount 1. Any exception
	 * returns null.
	 */
	public String handleXLS(Sheet xls, String userID, HashMap fieldHeaderMap, HttpServletRequest req) {
		XLSParser xlsParser = new XLSParser();
		List<List> errorRows = new ArrayList<List>();
		String errorFilexls = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("CMDB").append(File.separator).append(userID).append(File.separator).append("Errors_").append(userID).append(".xls").toString();
		int errorCount = 0;
		int successCount = 0;
		int total = 0;

		try{
			SDResourceBundle bnd=new SDResourceBundle(req);
			int rowCount = xlsParser.getCurrentSheetRowCount(xls);
			ArrayList headers = XLSImportUtil.getInstance().getXLSHeaders(xls);
			ArrayList selectedHeaders= new ArrayList();
			// The error workbook columns follow the mapped CI1, relationship type and CI2 headers
			// plus a localized description, in the same order each error row is built. A missing
			// mapping key throws and ends the import with null.
			selectedHeaders.add(fieldHeaderMap.get("ae.cmdb.importcirelationships.ci1").toString());
			selectedHeaders.add(fieldHeaderMap.get("ae.cmdb.admin.relationship.type").toString());
			selectedHeaders.add(fieldHeaderMap.get("ae.cmdb.importcirelationships.ci2").toString());
			selectedHeaders.add(bnd.getString("ae.cmdb.importcirelationships.errordesc"));
			XLSImportUtil.getInstance().writeHeadersToXls(errorFilexls, selectedHeaders);

			total = rowCount-1;
			for(int i=1;i<rowCount;i++){
				ArrayList row = xlsParser.getRowFromSheet(xls,i);
				HashMap data = xlsParser.getRowFromSheet(row, headers);
				HashMap ciData = parseRow(data, fieldHeaderMap);
				String result = null;
				List errors = new ArrayList();
				// parseRow always stores these types as strings, "" when the cell had no type.
				String ci1Type = ciData.get("CI1 Type")!=null?ciData.get("CI1 Type").toString() :null;
				String ci2Type = ciData.get("CI2 Type")!=null?ciData.get("CI2 Type").toString() :null;
				
				// Under an MSP license, the overload that also takes an account name is called.
				if(ServiceDeskUtil.isMSPLicense())
				{
					result = ImportCIRelationshipUtil.getInstance().addRelationship(ciData.get("CI1").toString(),ciData.get("CI2").toString(), ciData.get("RelationshipType").toString(),ci1Type,ci2Type,(String) ciData.get("AccountName"));
				}
				else
				{
					result = ImportCIRelationshipUtil.getInstance().addRelationship(ciData.get("CI1").toString(),ciData.get("CI2").toString(), ciData.get("RelationshipType").toString(),ci1Type,ci2Type);
				}
				
				// Any result other than EMPTYROW or SUCCESS is treated as an error message and
				// becomes the last column of the failed row.
				if(result.equals("EMPTYROW")){
					total--;
				}else if(!result.equals("SUCCESS")){
					errorCount++;
					if(ci1Type != null && !ci1Type.isEmpty())
					{
						// Rejoins name and type in the name##type form that parseRow splits, e.g.
						// "web01" with type "Server" becomes "web01##Server".
						errors.add(ciData.get("CI1").toString()+"##"+ci1Type);
					}
					else
					{
						errors.add(ciData.get("CI1").toString());
					}
					errors.add(ciData.get("RelationshipType").toString());
					if(ci2Type != null && !ci2Type.isEmpty())
					{
						errors.add(ciData.get("CI2").toString()+"##"+ci2Type);
					}
					else
					{
						errors.add(ciData.get("CI2").toString());
					}
					errors.add(result);
					errorRows.add(errors);
 				} else {
					successCount++;
				}
				if(errors.size() > 500){
					XLSImportUtil.getInstance().writeRowsToXls(errorFilexls, errorRows);
					errorRows.clear();
				}
			}

			// When nothing failed, the header-only error workbook is deleted, so getErrorXLS then
			// finds no file.
			if(errorCount != 0){
				XLSImportUtil.getInstance().writeRowsToXls(errorFilexls, errorRows);
			}
			else{
				File errorXls = new File(errorFilexls);
				errorXls.delete();
			}

			// The keys total, successCount and failureCount are the ones execute reads back.
			String status = new JSONStringer().object().key("total").value(total).key("successCount").value(successCount).key("failureCount").value(errorCount).endObject().toString();
			return status;
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Cannot add relationship", e);
		}
		return null;

	}

	/**
	 * Looks up each column by the header name the user mapped to it. A CI cell of the form
	 * name##type is split into a trimmed name and type. For example, "db01 ## Database" gives
	 * "db01" and "Database", and "db01##" gives "db01" with type "" because split drops trailing
	 * empty strings. A cell without ## is kept untrimmed. A mapped header absent from the row
	 * throws NullPointerException.
	 */
	public HashMap parseRow(HashMap data, HashMap fieldHeaderMap){
		HashMap ciData = new HashMap();
		String ci1Type = "";
		String ci2Type = "";
		String ci1 = data.get(fieldHeaderMap.get("ae.cmdb.importcirelationships.ci1").toString()).toString();
		if(ci1.trim().contains("##")) {
			String[] ci1Data = ci1.split("##");
			if(ci1Data.length>1)
			{
				ci1Type=ci1Data[1].trim();
			}
			ci1=ci1Data[0].trim();
		}
		String ci2 = data.get(fieldHeaderMap.get("ae.cmdb.importcirelationships.ci2").toString()).toString();
		if(ci2.trim().contains("##")) {
			String[] ci2Data = ci2.split("##");
			if(ci2Data.length>1)
			{
				ci2Type=ci2Data[1].trim();
			}
			ci2=ci2Data[0].trim();
		}
		// The relationship type is used as is, neither split nor trimmed.
		String relationshipType = data.get(fieldHeaderMap.get("ae.cmdb.admin.relationship.type").toString()).toString();
		ciData.put("CI1", ci1);
		ciData.put("CI2", ci2);
		ciData.put("RelationshipType", relationshipType);
		ciData.put("CI1 Type", ci1Type);
		ciData.put("CI2 Type", ci2Type);
		return ciData;
	}

}
