package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The scan audits (ScanAudit, by audit token) that a network scan keeps up to date.
 */
public class SDPJobManager {

	public static void updateSiteIdForAuditTokens(Long siteId, Object unused, String auditToken) throws Exception {
		set(auditToken, "SITEID", siteId);
	}

	/** Whether the endpoint-management server takes part in the scan. */
	public static void setDCStatus(Boolean dcReady, Object unused, String auditToken) throws Exception {
		set(auditToken, "DCSTATUS", dcReady);
	}

	/** Called with false where the server's build is not compatible: DCCOMPATIBLE false. */
	public static void setDCNotCompatible(Boolean compatible, Object unused, String auditToken) throws Exception {
		set(auditToken, "DCCOMPATIBLE", compatible);
	}

	/** Whether the scan's user has no account on the server. */
	public static void setNonDCUserStatus(Boolean nonDCUser, Object unused, String auditToken) throws Exception {
		set(auditToken, "NONDCUSER", nonDCUser);
	}

	/** Adds the hosts of a network to the total of the scan's audit, which may walk several networks. */
	public static void updateTotalCountForAuditTokens(long total, Object unused, String auditToken) throws Exception {
		Object counted = DataAccessUtil.getInstance().get("ScanAudit", new Criteria(Column.getColumn("ScanAudit", "AUDITTOKEN"), auditToken, QueryConstants.EQUAL))
				.getFirstValue("ScanAudit", "TOTALCOUNT");
		set(auditToken, "TOTALCOUNT", total + (counted == null ? 0 : ((Number) counted).longValue()));
	}

	/** Sets the column of the audit of the token, adding the audit (started now) where there is none. */
	private static void set(String auditToken, String column, Object value) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("ScanAudit", new Criteria(Column.getColumn("ScanAudit", "AUDITTOKEN"), auditToken, QueryConstants.EQUAL));
		Row audit = dobj.getFirstRow("ScanAudit");
		if (audit == null) {
			audit = new Row("ScanAudit");
			audit.set("AUDITTOKEN", auditToken);
			audit.set("STARTTIME", System.currentTimeMillis());
			dobj.addRow(audit);
		}
		audit.set(column, value);
		DataAccessUtil.getInstance().update(dobj);
	}
}
