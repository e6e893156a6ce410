package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SolarWinds scan server's scans (at the URL of the "SolarWinds" integration): a scan's
 * summary by its audit token, and the audit (ScanAudit) closed with it.
 */
public class SolarwindsUtil {

	/** The summary of the scan of the audit token; empty where the server has none. */
	public JSONObject getScanSummary(String auditToken) throws Exception {
		String url = IntegrationUtil.getInstance().getActionFromIntegrationServicesDetails("SolarWinds", "Basic").getJSONObject("action")
				.getJSONObject("request_configs").getJSONObject("request_params").getString("url");
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/api/scans/"
				+ java.net.URLEncoder.encode(auditToken, java.nio.charset.StandardCharsets.UTF_8) + "/summary")).GET().build(), HttpResponse.BodyHandlers.ofString());
		return response.statusCode() == 200 ? new JSONObject(response.body()) : new JSONObject();
	}

	/** Closes the audit of the token (added where the scan server started it) with the scan's end, status and counts. */
	public void updateSWScanEndAudit(Map<String, Object> scan) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("ScanAudit", new Criteria(Column.getColumn("ScanAudit", "AUDITTOKEN"), scan.get("auditToken"), QueryConstants.EQUAL));
		Row audit = dobj.getFirstRow("ScanAudit");
		if (audit == null) {
			audit = new Row("ScanAudit");
			audit.set("AUDITTOKEN", scan.get("auditToken"));
			dobj.addRow(audit);
		}
		audit.set("ENDTIME", ((Timestamp) scan.get("endTime")).getTime());
		audit.set("STATUS", Boolean.TRUE.equals(scan.get("scanStatus")) ? "COMPLETED" : "FAILED");
		String[][] counts = { { "totalScanned", "TOTALSCANNED" }, { "addedCount", "ADDEDCOUNT" }, { "deletedCount", "DELETEDCOUNT" },
				{ "totalSuccess", "TOTALSUCCESS" }, { "systemSuccessCount", "SYSTEMSUCCESS" }, { "networkDevicesSuccessCount", "NETWORKSUCCESS" },
				{ "systemFailedCount", "SYSTEMFAILED" }, { "networkDevicesFailedCount", "NETWORKFAILED" }, { "unknownOidsCount", "UNKNOWNOIDS" } };
		for (String[] count : counts) {
			audit.set(count[1], scan.get(count[0]));
		}
		audit.set("COMMENTS", scan.get("comment"));
		audit.set("ADDEDLIST", scan.get("addedList") == null ? null : scan.get("addedList").toString());
		audit.set("REMOVEDLIST", scan.get("removedList") == null ? null : scan.get("removedList").toString());
		DataAccessUtil.getInstance().update(dobj);
	}
}
