package com.adventnet.servicedesk.software.util;

import java.util.HashMap;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The software known to the help desk (SoftwareList).
 */
public class SoftwareUtil {

	private static final SoftwareUtil INSTANCE = new SoftwareUtil();

	public static SoftwareUtil getInstance() {
		return INSTANCE;
	}

	/** The names, as reported, that the software list holds spelled otherwise (in another case): reported name to listed name. */
	public HashMap<String, String> getReconciledSoftwareMap(List<String> names) throws Exception {
		HashMap<String, String> reconciled = new HashMap<>();
		for (String name : names) {
			Object listed = DataAccessUtil.getInstance().get("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), name, QueryConstants.EQUAL, false))
					.getFirstValue("SoftwareList", "SOFTWARENAME");
			if (listed != null && !listed.equals(name)) {
				reconciled.put(name, listed.toString());
			}
		}
		return reconciled;
	}
}
