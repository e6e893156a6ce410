/*
 * Wraps one note as a dynamic entity bean whose keys are the public string constants below. These
 * cover the text, flags, attachments, inline images and user references. Reads go through
 * getValue, which turns a missing key or a JSON null into Java null, and the typed helpers convert
 * from there. User fields are written as reference objects from EntityBeanUtil.getTempObject and
 * read back as ids through getReferEntityID, and time fields are read as their display_value text.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotesBean extends DynamicEntityBean {

	private static Logger logger = Logger.getLogger(NotesBean.class.getName());

    public static final String DESCRIPTION        = "description";
    public static final String ADDED_BY           = "added_by";
    public static final String ADDED_TIME         = "added_time";
	public static final String HAS_ATTACHMENTS    = "has_attachments";
	public static final String ID                 = "id";
	public static final String LAST_UPDATED_BY    = "last_updated_by";
	public static final String LAST_UPDATED_TIME  = "last_updated_time";

	public static final String IMAGES             ="images";
	public static final String ATTACHMENTS        ="attachments";

	public static final String MENTION_TYPE            ="mention_type";
    public static final String ADD_TO_LINKED_REQUESTS ="add_to_linked_requests";
	public static final String SHOW_TO_REQUESTER="show_to_requester";
	public static final String MARK_FIRST_RESPONSE="mark_first_response";
	public static final String NOTIFY_TECHNICIAN="notify_technician";

    public static final int MAX_LENGTH_EXCEEDED=10001;

	/**
	 * Treats a missing key and a stored JSON null the same way, returning Java null, so each typed
	 * reader needs only one check.
	 */
	private Object getValue(String attributeName){
		if(this.has(attributeName)&&!this.get(attributeName).equals(JSONObject.NULL)){
			return this.opt(attributeName);
		}
		return null;
	}

	public void setValue(String attributeName, Object value){
		this.put(attributeName, value);
	}

	private String getStringValue(String attributeName){
		Object returnVal = getValue(attributeName);
		return returnVal != null ? returnVal.toString() : null;
	}

	/**
	 * Parses the value's text, so a stored number 42 and a string "42" both give 42. Text that is
	 * not a number throws NumberFormatException.
	 */
	private Long getLongValue(String attributeName){
		Object value = getValue(attributeName);
		return value != null ? new Long(value.toString()) : null;
	}

	/**
	 * optBoolean gives false for a missing or non-boolean value, so the flag getters never see
	 * null.
	 */
	private Boolean getBooleanValue(String attributeName){
		return this.optBoolean(attributeName);
	}

	/**
	 * An id of 0, which optLong also returns when the id key is missing, is reported as null. The
	 * reference comes from the inherited getEntityBeanObject, and a null there gives null here.
	 */
	public Long getReferEntityID(String attributeName) {

		EntityBeanObject beanObject = getEntityBeanObject(attributeName);
		if (beanObject == null) {
			return null;
		}
		Long returnLong = beanObject.optLong(ID);
		if (returnLong != null && new Long(0L).equals(returnLong)) {
			returnLong = null;
		}
		return returnLong;
	}

	/**
	 * A null id stores JSON null. If building the reference object fails, the error is logged and
	 * the previous value stays in place.
	 */
	private void setReferEntityID(String attributeName, String entity, Long id){
		if (id == null) {
			this.put(attributeName,NULL);
		} else {
			try
            {
				this.put(attributeName, EntityBeanUtil.getTempObject(entity, id));
            }
            catch(Exception ex)
            {
				logger.log(Level.SEVERE,ex.getMessage());
            }
		}
	}

	/**
	 * Returns null when the field holds no object, and otherwise the object's display_value text.
	 */
	public String getTimeDisplayValue(String fieldName){
		JSONObject dateTimeObj =  this.optJSONObject(fieldName);
		if(dateTimeObj == JSONObject.NULL || dateTimeObj == null){
			return null ;
		}

		return dateTimeObj.optString("display_value");

	}

	public String getUpdatedTime(){
		return getTimeDisplayValue (LAST_UPDATED_TIME);
	}

	public String getAddedTime(){
		return getTimeDisplayValue (ADDED_TIME);
	}

	public String getDescription(){
		return getStringValue(DESCRIPTION);
	}

	public void setDescription(String description){
		setValue(DESCRIPTION, description);
	}

	public boolean getHasAttachments(){
		return getBooleanValue(HAS_ATTACHMENTS);
	}

	public void setHasAttachments(Boolean hasAttachments){
		setValue(HAS_ATTACHMENTS, hasAttachments);
	}

	public boolean getMarkFirstResponse(){
		return getBooleanValue(MARK_FIRST_RESPONSE);
	}

	public void setMarkFirstResponse(Boolean markFirstResponse){
		setValue(MARK_FIRST_RESPONSE, markFirstResponse);
	}

	public boolean getNotifyTechnician(){
		return getBooleanValue(NOTIFY_TECHNICIAN);
	}

	public void setNotifyTechnician(Boolean notifyTechnician){
		setValue(NOTIFY_TECHNICIAN, notifyTechnician);
	}

    public Long getAddedBy()
    {
        return getReferEntityID ( ADDED_BY);
    }

    public void setAddedBy(Long userId)
    {
        setReferEntityID (ADDED_BY, "user", userId);
    }

    public Long getLastUpdatedBy()
    {
        return getReferEntityID (LAST_UPDATED_BY);
    }

    public void setLastUpdatedBy(Long userId)
    {
        setReferEntityID (LAST_UPDATED_BY, "user", userId);
    }

	/**
	 * Accepts two shapes: the wrapper object written by setImages, from which the array under
	 * description is taken, and a bare array stored directly.
	 */
	public JSONArray getImages(){
		Object images = getValue(IMAGES);
		return images instanceof JSONObject ? ((JSONObject) images).optJSONArray(DESCRIPTION) : (JSONArray) images;
	}

	/**
	 * Stores the array wrapped as {"description": [...]}, which is the shape getImages unwraps.
	 */
	public void setImages(JSONArray value){
		JSONObject  inlineJson =  new JSONObject();
		inlineJson.put(DESCRIPTION,value);
		setValue(IMAGES,inlineJson);

	}

	/**
	 * Null when attachments is missing or JSON null. Otherwise the cast expects an array.
	 */
	public JSONArray getAttachments(){
		return (JSONArray) getValue(ATTACHMENTS);
	}

	public void setAttachments(JSONArray attachments){
		setValue(ATTACHMENTS, attachments);
	}

	public boolean isPublic(){
		return getBooleanValue(SHOW_TO_REQUESTER);
	}

	public void setIsPublic(Boolean isPublic){
		setValue(SHOW_TO_REQUESTER, isPublic);
	}

    public boolean getAddToLinkedRequests(){
        return getBooleanValue(ADD_TO_LINKED_REQUESTS);
    }

    public void setAddToLinkedRequests(Boolean isPublic){
        setValue(ADD_TO_LINKED_REQUESTS, isPublic);
    }

}
