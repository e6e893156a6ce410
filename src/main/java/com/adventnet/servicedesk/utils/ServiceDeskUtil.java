package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The signed-in user of the request and its roles.
 */
public class ServiceDeskUtil {

	private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	public Long getUserId() {
		return MDHThreadLocal.getUserId();
	}

	/** Whether the signed-in user holds the role; false where the roles can't be read. */
	public boolean isUserContainsRole(String role) {
		Criteria criteria = new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), getUserId(), 0)
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), role, 0));
		try {
			return getUserId() != null && !DataAccessUtil.getInstance().get("AaaUserRole", criteria).isEmpty();
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "The roles could not be read", e);
			return false;
		}
	}
}
