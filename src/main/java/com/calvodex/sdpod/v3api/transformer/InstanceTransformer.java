/*
 * Derives is_trashed for each instance record from whether deleted_time is set, after the base
 * transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class InstanceTransformer  extends DefaultEntityTransformer
{
	public InstanceTransformer(Entity entity)
	{
		super(entity);
	}
	
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		// The flag is added when there is no list info or no required fields, or when is_trashed
		// is requested explicitly; a list asking only for name skips it.
		if(listInfo == null || listInfo.getRequiredFields() == null || listInfo.getRequiredFields().isEmpty() || listInfo.getRequiredFields().contains("is_trashed")) {
			entityJSON.put("is_trashed", !entityJSON.isNull("deleted_time")); 
		}
	}
}
