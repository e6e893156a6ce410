/*
 * After the base transformation, marks default software metering records as prominent.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class SoftwareMeteringEntityTransformer extends EntityTransformer{
	public SoftwareMeteringEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo
			navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// Non-default records get no prominent key rather than a false value.
		if(entityJSON.getBoolean("is_default"))
			entityJSON.put("prominent", Boolean.TRUE);
	}
}
