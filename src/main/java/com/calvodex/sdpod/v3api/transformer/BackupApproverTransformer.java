/*
 * Derives a backup approver record's status from its date range on GET and drops status for other
 * operations. It then stamps the same image token onto both the backup_user and user objects.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.Map;

public class BackupApproverTransformer extends DefaultEntityTransformer {

	public BackupApproverTransformer(Entity entity){
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest req = APIContext.getAPIRequest();
		long currentTime = System.currentTimeMillis();
		// The request is dereferenced directly, so this must run within an API request context.
		if(req.operation == EntityOperation.GET){
			long fromDate  = entityJSON.getDateTimeValue("from");
			long toDate  = entityJSON.getDateTimeValue("to");
			// to is checked first: a past to gives "completed", a past from gives "progress", and
			// anything else gives "upcoming". When from equals the current time, the result is
			// "upcoming".
			if(currentTime > toDate){
				entityJSON.put("status", "completed");
			}else if(fromDate < currentTime){
				entityJSON.put("status", "progress");
			}else{
				entityJSON.put("status", "upcoming");
			}
		}else{
			entityJSON.remove("status");
		}
		
		String image_token = ((DefaultEntityHandler) entity.getHandlerInstance()).generateImageToken(entity.getName(), entityJSON.getId(), APIContext.getAPIRequest(), false);
		// Both backup_user and user must be present as objects, since optJSONObject's result is
		// used without a null check.
		entityJSON.optJSONObject("backup_user").put("image_token", image_token);
		entityJSON.optJSONObject("user").put("image_token", image_token);
	}
}
