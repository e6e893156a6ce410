package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The roles that users hold (AaaRole).
 */
public class RoleUtils {

	private static final RoleUtils INSTANCE = new RoleUtils();

	public static RoleUtils getInstance() {
		return INSTANCE;
	}

	/** The users who hold one of the roles (by name), with the users given. */
	public java.util.ArrayList<Long> getAllUserForRole(java.util.ArrayList<String> roleNames, java.util.ArrayList<Long> users) throws DataAccessException {
		java.util.ArrayList<Long> holders = new java.util.ArrayList<>(users);
		DataAccessUtil.getInstance().get("AaaUserRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleNames.toArray(), QueryConstants.IN)).getRows("AaaUserRole")
				.forEachRemaining(row -> {
					if (!holders.contains(row.getLong("USER_ID"))) {
						holders.add(row.getLong("USER_ID"));
					}
				});
		return holders;
	}

	/** The role's name; the id as text where there is no such role. */
	public String getRoleDisplayNameFromId(long roleId) throws DataAccessException {
		Object name = DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleId, QueryConstants.EQUAL)).getFirstValue("AaaRole", "NAME");
		return name == null ? String.valueOf(roleId) : name.toString();
	}
}
