/*
 * Wraps one notification with to, cc and bcc lists, mode, subject, description, flags, sender and
 * recipient references, and a sent_time date object. Reads use getValue, which maps a missing key
 * or a JSON null to Java null. Most setters store values as given. Sender and recipient are
 * instead built as reference objects through EntityBeanUtil.getTempObject. The *AsString getters
 * format an address list through NotificationV3APIUtil and store the result under a separate key
 * on the bean before returning it.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationBean extends DynamicEntityBean{

	private static Logger logger = Logger.getLogger(NotificationBean.class.getName());

	/**
	 * Maps both a missing key and a stored JSON null to Java null. The typed readers and casts
	 * below rely on this.
	 */
	private Object getValue(String attributeName){
		if(this.has(attributeName)&&!this.get(attributeName).equals(JSONObject.NULL)){
			return this.opt(attributeName);
		}
		return null;
	}

	/**
	 * A null id clears the field to JSON null. If building the user reference fails, the error is
	 * logged and the old value is left untouched.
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
	 * Returns null for a missing reference and for an id of 0, which is what optLong yields when
	 * the id is absent.
	 */
	public Long getReferEntityID(String attributeName) {

		EntityBeanObject beanObject = getEntityBeanObject(attributeName);
		if (beanObject == null) {
			return null;
		}
		Long returnLong = beanObject.optLong("id");
		if (returnLong != null && new Long(0L).equals(returnLong)) {
			returnLong = null;
		}
		return returnLong;
	}

	public void setValue(String attributeName, Object value){
		this.put(attributeName, value);
	}

	/**
	 * A null time is stored as JSON null instead of being passed to the inherited setter.
	 */
	@Override
	public void setDateTimeValue(String fieldName,Long val){
		if(val==null){
			this.put(fieldName,JSONObject.NULL);
		}else{
			super.setDateTimeValue(fieldName, val);
		}
	}

	public void setSentTime(Long sentTime){
		setDateTimeValue("sent_time", sentTime);
	}

	/**
	 * Parses the value's text, so 7 and "7" both give 7. Non-numeric text throws
	 * NumberFormatException.
	 */
	private Long getLongValue(String attributeName){
		Object value = getValue(attributeName);
		return value != null ? new Long(value.toString()) : null;
	}

	private String getStringValue(String attributeName){
		Object returnVal = getValue(attributeName);
		return returnVal != null ? returnVal.toString() : null;
	}

	/**
	 * optBoolean yields false when the key is missing, so the Boolean getters built on this never
	 * return null.
	 */
	private Boolean getBooleanValue(String attributeName){
		return this.optBoolean(attributeName);
	}

	/**
	 * Returns the raw value field of the sent_time object, or null when the object or that field
	 * is absent.
	 */
	public Long getSentTimeAsLongValue(){
		JSONObject sentTimeJson =(JSONObject) getValue("sent_time");
		if(sentTimeJson != null && sentTimeJson.has("value")){
			return sentTimeJson.optLong("value");
		}
		return null;
	}

	public String getSentTimeDisplayValue() {
		JSONObject sentTimeJson =(JSONObject) getValue("sent_time");
		if(sentTimeJson != null && sentTimeJson.has("display_value")){
			return sentTimeJson.optString("display_value");
		}
		return null;
	}

	/**
	 * Unlike getReferEntityID, this returns an id of 0 as 0. It returns null only when the sender
	 * or its id key is missing, and getRecipientID works the same way.
	 */
	public Long getSenderID(){
		JSONObject senderObj =(JSONObject) getValue("sender");
		if(senderObj != null && senderObj.has("id")){
			return senderObj.optLong("id");
		}
		return null;
	}

	public Long getRecipientID(){
		JSONObject recipientObj =(JSONObject) getValue("recipient");
		if(recipientObj != null && recipientObj.has("id")){
			return recipientObj.optLong("id");
		}
		return null;
	}

	public void setSenderID(Long userId){
		setReferEntityID("sender","user", userId);
	}


	public void setRecipientID(Long userId){
		setReferEntityID("recipient", "user", userId);
	}

	public Long getMergedWOID() {
		return getLongValue("merged_request_id");
	}

	public void setMergedWOID(Long mergedWOID){
		this.put("merged_request_id",mergedWOID);
	}

	public Long getNotificationID() {
		return getLongValue("id");
	}

	public void setNotificationID(Long notifyID){
		this.put("id",notifyID);
	}

	/**
	 * Null when cc is missing or JSON null. Otherwise the cast expects an array, and the to and
	 * bcc getters below follow the same rule.
	 */
	public JSONArray getEmailCC() throws Exception{
		return (JSONArray)getValue("cc");
	}

	public void setEmailCC(JSONArray emailCC) throws Exception {
		setValue("cc",emailCC);
	}

	public JSONArray getEmailBCC() throws Exception{
		return (JSONArray)getValue("bcc");
	}

	public void setEmailBCC(JSONArray emailBCC) throws Exception {
		setValue("bcc",emailBCC);
	}

	public JSONArray getEmailTO() throws Exception{
		return (JSONArray)getValue("to");
	}

	public void setEmailTO(JSONArray emailTO) throws Exception {
		setValue("to",emailTO);
	}

	/**
	 * The cast expects mode to be stored as a String whenever it is set.
	 */
	public String getMode() throws Exception{
		return (String)getValue("mode");
	}

	public void setMode(String mode) throws Exception{
		setValue("mode",mode);
	}

	public String getDescription(){
		return getStringValue("description");
	}

	public void setDescription(String description){
		setValue("description",description);
	}

	public String getMessageID(){
		return getStringValue("message_id");
	}

	public void setMessageID(String messageID){
		setValue("message_id",messageID);
	}

	public String getNotificationType(){
		return getStringValue("type");
	}

	public void setNotificationType(String type){
		setValue("type",type);
	}
	
	public String getContentType(){
		return getStringValue("content_type");
	}

	public void setContentType(String contentType){
		setValue("content_type",contentType);
	}

	public String getSubject(){
		return getStringValue("subject");
	}

	public void setSubject(String subject){
		setValue("subject",subject);
	}

	public void setNotificationHistory(JSONObject historyJson) throws Exception{
		setValue("notification_history",historyJson);
	}

	/**
	 * Each call recomputes the formatted text from the current to list and stores it under
	 * to_string, so the bean gains that key as a side effect. The cc and bcc versions below follow
	 * the same pattern with their own keys.
	 */
	public String getEmailTOAsString() throws Exception {
		setValue("to_string",NotificationV3APIUtil.getInstance().toCCAddressFormatter(getEmailTO()));
		return getStringValue("to_string");
	}

	public String getEmailCCAsString() throws Exception{
		setValue("cc_string",NotificationV3APIUtil.getInstance().toCCAddressFormatter(getEmailCC()));
		return getStringValue("cc_string");
	}

	public String getEmailBCCAsString() throws Exception{
		setValue("bcc_string",NotificationV3APIUtil.getInstance().toCCAddressFormatter(getEmailBCC()));
		return getStringValue("bcc_string");
	}

	public JSONArray getAttachments() throws Exception {
		return (JSONArray)getValue("attachments");
	}

	public void setAttachments(JSONArray attachArray) throws Exception{
		setValue("attachments",attachArray);
	}

	public boolean getIsDraft() throws Exception{
		return getBooleanValue("is_draft");
	}

	public void setIsSystemNotification(Boolean isSystemNotification) {
		setValue("is_system_notification",isSystemNotification); //NO I18N
	}

	public Boolean getIsSystemNotification() {
		return getBooleanValue("is_system_notification");
	}


	/**
	 * Both template getters return the referenced id, or null when the reference is missing or its
	 * id is 0.
	 */
	public Long getRecommendTemplateId() throws Exception {
		return getReferEntityID("recommend_template");
	}

	public Long getZiaRecommendTemplateId() throws Exception {
		return getReferEntityID("zia_recommend_template");
	}



	public void setIsDraft(Boolean is_draft){
		setValue("is_draft",is_draft);
	}

	public void setIsPublic(Boolean isPublic){
		setValue("is_public",isPublic);
	}

	public Boolean getIsPublic() {
		return getBooleanValue("is_public");
	}

	public Boolean getIsBCCReply(){
		return getBooleanValue("is_bcc_reply");
	}

	public void setIsBCCReply(Boolean isBCCReply){
		setValue("is_bcc_reply",isBCCReply);
	}

}
