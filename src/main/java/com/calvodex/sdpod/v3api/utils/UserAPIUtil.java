package com.calvodex.sdpod.v3api.utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHSettings;

/**
 * Users of the v3 API, and what the web client's developers and the install's other portals ask
 * of them: the signed-in user's basic details, the server's details, the help desks of technicians.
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

	/** The criteria of a list of users' records under a parent (the navigation): the records of that parent; null for a list of all. */
	public Criteria getCriteriaForGetList(com.adventnet.ds.query.SelectQuery query, com.calvodex.sdpod.v3api.ListInfo listInfo,
			com.calvodex.sdpod.v3api.handler.NavigationInfo navigation, Object unused, com.calvodex.sdpod.v3api.entity.Entity entity) throws Exception {
		if (navigation == null || navigation.getParentEntity() == null) {
			return null;
		}
		String column = entity.getHandler().getParentColumnName(entity.getIdentifierField(), navigation.getParentEntity().getTableName(), entity.getTableName());
		return column == null ? null : new Criteria(Column.getColumn(entity.getTableName(), column), navigation.getParentId(), 0);
	}

	/** The user's (null: the signed-in user's) id, name, e-mail and type. */
	public JSONObject getBasicInfoForClientDev(Long userId) throws DataAccessException {
		Long id = userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
		return new JSONObject().put("id", String.valueOf(id)).put("name", ServiceDeskUtil.getInstance().getUserName(id))
				.put("email_id", DataAccessUtil.getInstance().get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "USER_ID"), id, 0))
						.getFirstValue("AaaContactInfo", "EMAILID"))
				.put("is_technician", ServiceDeskUtil.getInstance().isTechnician(id));
	}

	/** The data centre that serves the user (null: the signed-in user): this server, its product and its help desks. */
	public JSONObject getDCInfo(Long userId) throws Exception {
		Long id = userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
		return new JSONObject().put("user_id", String.valueOf(id)).put("host", InetAddress.getLocalHost().getHostName())
				.put("product_name", SDDataManager.getInstance().getProductName()).put("helpdesks", helpdesks());
	}

	/** Each user's id, name and the help desks in which the user is a technician. */
	public JSONArray getPortalTechnicianHelpdeskDetails(ArrayList<Long> userIDs) throws DataAccessException {
		JSONArray details = new JSONArray();
		for (Long id : userIDs) {
			details.put(new JSONObject().put("id", String.valueOf(id)).put("name", ServiceDeskUtil.getInstance().getUserName(id))
					.put("helpdesks", ServiceDeskUtil.getInstance().isTechnician(id) ? helpdesks() : new JSONArray()));
		}
		return details;
	}

	/** Whether the licence leaves room for another technician: none does where no licence is installed. */
	public Boolean isLicenseCountAvailable() {
		return Wield.getInstance().getUserType() != null;
	}

	/** The ids, of those given, of users that more than one help desk of the install holds. */
	public JSONArray getListOfUserExistInMoreThanOnePortal(String[] ids) throws DataAccessException {
		JSONArray users = new JSONArray();
		for (String id : ids) {
			if (ServiceDeskUtil.getInstance().getUserName(Long.valueOf(id.trim())) != null && MDHSettings.getInstance().getHelpdeskDetails().size() > 1) {
				users.put(id.trim());
			}
		}
		return users;
	}

	private static JSONArray helpdesks() {
		JSONArray helpdesks = new JSONArray();
		for (Map.Entry<Long, String> helpdesk : MDHSettings.getInstance().getHelpdeskDetails().entrySet()) {
			helpdesks.put(new JSONObject().put("id", String.valueOf(helpdesk.getKey())).put("name", helpdesk.getValue()));
		}
		return helpdesks;
	}
}
