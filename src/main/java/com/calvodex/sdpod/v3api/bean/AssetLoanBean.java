/*
 * Wraps one asset loan as a JSON-backed bean. Setters store department and site as reference
 * objects built by EntityBeanUtil.getTempObject, and store comments, status, custom id and
 * extended_to as given. Getters read the nested loaned_to, department, site and booking objects
 * and the start, end and extended_to date objects. The *ID getters pass a nested object to
 * getIDForRefEntity, and the *Value getters go through the inherited getDateTimeValue.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetLoanBean extends EntityBeanObject {

	private static final Logger LOGGER = Logger.getLogger(AssetLoanBean.class.getName());

	public AssetLoanBean(){}


	/**
	 * If building the reference object fails, the error is logged at SEVERE and swallowed, so the
	 * caller gets no exception.
	 */
	public void setDepartment(Long deptID) {
		if(deptID == null) {
			put("department", JSONObject.NULL); // No I18N
		}
		try {
			put("department",  EntityBeanUtil.getTempObject("department", deptID)); // No I18N
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE,ex.getMessage());
		}
	}

	public void setSite(Long siteID) {
		if (siteID == null) {
			put("site", JSONObject.NULL); // No I18N
		}
		try {
			put("site",  EntityBeanUtil.getTempObject("site", siteID)); // No I18N
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE,ex.getMessage());
		}
	}

	public void setComments(String comments){
		put("comments", comments);  //No I18N
	}

	public void setExtendedTo(JSONObject extended_to){
		put("extended_to", extended_to);  //No I18N
	}
	public JSONArray getLoanedAssets(){

		return optJSONArray("loaned_assets");
	}

	public JSONObject getLoanedToUser() {
		return optJSONObject("loaned_to");
	}
	public JSONObject getDepartment() {
		return optJSONObject("department");  // No I18N
	}
	public Object getSite() {
		return optJSONObject("site");  // No I18N
	}

	public JSONObject getLoanStart() throws Exception{
		return optJSONObject("start_time"); // No I18N
	}

	public JSONObject getLoanEnd() throws Exception{
		return optJSONObject("end_time"); // No I18N
	}

	public JSONObject getExtendedTo() throws Exception{
		return optJSONObject("extended_to"); // No I18N
	}


	public Long getUserID() {
		return getIDForRefEntity(getLoanedToUser());
	}
	public Long getDepartmentID() {
		return getIDForRefEntity(getDepartment());
	}
	public Long getSiteID() {
		return getIDForRefEntity(getSite());
	}
	public Long getLoanStartDateValue(){
		return getDateTimeValue("start_time");
	}
	public Long getLoanEndDateValue(){
		return getDateTimeValue("end_time");
	}
	public Long getExtendedToValue(){
		return getDateTimeValue("extended_to");
	}

	/**
	 * Returns null only when the object itself is missing. An object with no numeric id yields 0,
	 * because optLong defaults to 0. The cast expects a JSONObject, which the three ID getters
	 * above supply.
	 */
	public Long getIDForRefEntity(Object bean) {
		if (bean == null)
			return null;
		else {
			return ((JSONObject) bean).optLong("id"); // No I18N
		}

	}

	/**
	 * A missing key and the literal text "null" both come back as an empty string, so callers get
	 * text rather than null.
	 */
	public String getComments(){
		String comments =optString("comments");
		if(comments==null || "null".equals(comments)){
			comments="";
		}
		return comments;
	}
	public void setStatus(String status){
		put("status", status);
	}

	public String getStatus(){
		return optString("status");
	}
	
	public void setCustomId(Long custom_id){
		put("custom_id", custom_id);
	}

	/**
	 * optLong gives 0 when custom_id is absent, boxed into a Long, so this never returns null.
	 */
	public Long getCustomId(){
		return optLong("custom_id");
	}
		
	/**
	 * Null when there is no booking object. A booking without an id gives 0 rather than null.
	 */
	public  Long getBookingId(){
        Long id =null;
        JSONObject booking= optJSONObject("booking"); // NO I18N
        if (booking!=null){
            id = booking.optLong("id");
        }
        return id;
    }
	

}
