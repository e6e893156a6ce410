package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Configuration items.
 */
public class CMDBUtil {

	private static final CMDBUtil INSTANCE = new CMDBUtil();

	public static CMDBUtil getInstance() {
		return INSTANCE;
	}

	/** Deletes the CIs and the assets they stand for, with what the database keeps of those assets. */
	public void deleteCI(Long[] ciIds) throws DataAccessException {
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Resources", "CIID"), ciIds, 8));
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"), ciIds, 8));
	}
}
