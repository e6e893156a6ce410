/*
 * Reads and writes an asset booking's JSON: user, department, site and status are objects whose
 * "id" the getters return, times go through the bean's date-time helper, and setDepartmentAndSite
 * fills department and site from the booking user's id. Absent values come back null, or 0 for
 * start and end times.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * An asset booking: the user it is for, with their department and site, its status, start and end,
 * display id and its items.
 */
public class AssetBookingBean extends EntityBeanObject {

	/**
	 * Null where the key holds no object or the object has no "id"; optLong also reads a string
	 * id, so "12" gives 12.
	 */
	private Long refId(String key) {
		JSONObject ref = optJSONObject(key);
		return ref == null || !ref.has("id") ? null : ref.optLong("id");
	}

	public JSONObject getBookingUser() {
		return optJSONObject("user", new JSONObject());
	}

	public Long getUserID() {
		return refId("user");
	}

	public Long getDeptID() {
		return refId("department");
	}

	public Long getSiteID() {
		return refId("site");
	}

	public Long getStatusId() {
		return refId("status");
	}

	public String getInternalStatusName() {
		JSONObject status = optJSONObject("status");
		return status == null || !status.has("internal_name") ? null : status.optString("internal_name");
	}

	public void setStatus(EntityBeanObject status) {
		put("status", status == null ? JSONObject.NULL : status);
	}

	/**
	 * A missing or null start_time gives 0; getEndTime does the same for end_time.
	 */
	public long getStartTime() {
		Long time = getDateTimeValue("start_time");
		return time == null ? 0 : time;
	}

	public long getEndTime() {
		Long time = getDateTimeValue("end_time");
		return time == null ? 0 : time;
	}

	public Long getCreatedTime() {
		return getDateTimeValue("created_time");
	}

	public Long getDisplayId() {
		return has("display_id") && !isNull("display_id") ? optLong("display_id") : null;
	}

	public void setDisplayId(Long displayId) {
		put("display_id", displayId == null ? JSONObject.NULL : displayId);
	}

	public JSONArray getBookingItems() {
		return optJSONArray("booking_items", new JSONArray());
	}

	/** The department and site of the booking user. */
	public void setDepartmentAndSite() throws Exception {
		Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(getUserID());
		Long siteId = ServiceDeskUtil.getInstance().getUserSite(getUserID());
		put("department", deptId == null ? JSONObject.NULL : new JSONObject().put("id", String.valueOf(deptId)));
		// A site of -1 stores JSON null, as a null department does; other ids are stored as
		// strings, such as "7".
		put("site", siteId == -1 ? JSONObject.NULL : new JSONObject().put("id", String.valueOf(siteId)));
	}
}
