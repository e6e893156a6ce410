package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Users as the administrator sets them up.
 */
public class UserAdminUtil {

	private static final UserAdminUtil INSTANCE = new UserAdminUtil();

	public static UserAdminUtil getInstance() {
		return INSTANCE;
	}

	/** Whom the user reports to (SDUser.REPORTINGTO); null where nobody. */
	public Long getReportingTo(Long userId) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL)).getFirstValue("SDUser",
				"REPORTINGTO");
	}
}
