/*
 * Extends the default transform of notifications. Unless the request's transient notification
 * state says to skip it, a type-replacement hook runs first, and then recipient details and
 * attachments are added. Before storing, empty description and message_id values are normalised to
 * empty strings.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import java.util.Map;

import org.json.JSONObject;

public class NotificationTransformer extends DefaultEntityTransformer {
	
	public NotificationTransformer(Entity e) {
		super(e);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		// The skip flag comes from transient notification state tied to the current API request.
		NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(APIContext.getAPIRequest());
		if(!notifyTrans.getSkipReplaceNotificationTypes()) {
			replaceNotificationTypes((NotificationBean)entityJson);
		}
		appendRecipientDetails(entityJson);
		NotificationV3APIUtil.getInstance(entity.getParentEntityName()).transformAttachments((NotificationBean)entityJson);
	}

	protected void appendRecipientDetails(EntityBeanObject entityJson) throws Exception{
		NotificationV3APIUtil.getInstance().appendRecipientDetails("Notification", "Notification_Recipients", (NotificationBean)entityJson);
	}
	
	/**
	 * This hook does nothing here; subclasses can override it to rewrite notification types.
	 */
	protected void replaceNotificationTypes(NotificationBean notifyBean) {
		return;
	}
	
	@Override
	public Object getValueToStore(Field field, Object jsonValue) throws Exception {
		jsonValue = super.getValueToStore(field, jsonValue);
		// After the base conversion, null, JSONObject.NULL and an empty string all become "". For
		// example, JSONObject.NULL sent for description is stored as "".
		if("description".equalsIgnoreCase(field.getName()) || "message_id".equalsIgnoreCase(field.getName())){
			if(jsonValue == null || JSONObject.NULL.equals(jsonValue) || "".equals(jsonValue.toString())){
				jsonValue = "";
			}
		}
		return jsonValue;
	}
}
