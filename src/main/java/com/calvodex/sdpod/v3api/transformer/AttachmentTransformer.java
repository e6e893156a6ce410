/*
 * Runs the base EntityTransformer directly, unlike the other transformers, then passes the record
 * and navigation info to AttachmentAPIUtil.getTransformedResponse, with null as the third
 * argument, to reshape the record in place.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.util.Map;

public class AttachmentTransformer extends EntityTransformer
{
	public AttachmentTransformer(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo,Map additionalInfo,NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON,listInfo,additionalInfo,navInfo);
		AttachmentAPIUtil.getTransformedResponse(entityJSON,navInfo,null);
	}

}
