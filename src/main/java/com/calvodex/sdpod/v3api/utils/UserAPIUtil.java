package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Users of the v3 API.
 */
public class UserAPIUtil {

	private static final UserAPIUtil INSTANCE = new UserAPIUtil();

	public static UserAPIUtil getInstance() {
		return INSTANCE;
	}

	/** The user (AaaUser) of the given email_id (ignoring case); empty where none has it. */
	public DataObject getUserDO(JSONObject user, Object unused) throws DataAccessException {
		return DataAccessUtil.getInstance().get("AaaUser",
				new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), user.optString("email_id"), 0, false));
	}

	/** The technicians that the technician works with: those of his sites, himself among them. */
	public java.util.ArrayList<Long> getLogicalTechForLoggedInTech(Long technicianId) throws DataAccessException {
		java.util.Set<Long> technicians = new java.util.LinkedHashSet<>(java.util.List.of(technicianId));
		com.adventnet.servicedesk.utils.ServiceDeskUtil util = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance();
		for (Long site : util.getUserSites(technicianId).keySet()) {
			technicians.addAll(util.getTechniciansForSite(site).keySet());
		}
		return new java.util.ArrayList<>(technicians);
	}
}
