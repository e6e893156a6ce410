/*
 * Reads one approval setting from the ApprovalConfig table, matching both PARAMETER and CATEGORY,
 * and returns PARAMVALUE; one shared instance.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Approval settings (ApprovalConfig), by parameter and category.
 */
public class ApprovalConfigUtil {

	private static final ApprovalConfigUtil INSTANCE = new ApprovalConfigUtil();

	public static ApprovalConfigUtil getInstance() {
		return INSTANCE;
	}

	/** The value of the setting; null where there is none. */
	public String getApprovalConfigValue(String parameter, String category) throws Exception {
		// Where several rows match, only the first row's value is returned, and the cast expects
		// the column to hold text.
		return (String) DataAccessUtil.getInstance().get("ApprovalConfig", new Criteria(Column.getColumn("ApprovalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalConfig", "CATEGORY"), category, QueryConstants.EQUAL))).getFirstValue("ApprovalConfig", "PARAMVALUE");
	}
}
