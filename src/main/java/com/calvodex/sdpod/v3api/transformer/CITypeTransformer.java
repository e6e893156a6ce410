/*
 * Adds an internal_name to each CI type, looked up by the record's id, and suppresses the parent
 * field while a thread-local flag marks a CI type delete operation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import java.util.Map;

public class CITypeTransformer extends DefaultEntityTransformer{
	
	public CITypeTransformer(Entity entity) {
		super(entity);
	}
	
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception  {
		// The base transform runs first, so internal_name is added on top of the JSON it has
		// already built.
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		Long ciTypeId = entityJSON.getId();
		String ciTypeName = CMDBApiUtil.getInstance().getInternalCITypeName(ciTypeId);
		entityJSON.put("internal_name",ciTypeName);
	}
	
	
	@Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		// The flag is read from MDHThreadLocal; when it is absent or false, parent is written
		// normally, and when it is true the field is skipped entirely.
		if("parent".equals(field.getName()) && MDHThreadLocal.getAdditionalInfo("isCITypeDeleteOperation") != null && (boolean)(MDHThreadLocal.getAdditionalInfo("isCITypeDeleteOperation"))){
			return;
		}
		super.putInJSONObject(entityJSON, field, value, listInfo);
	}


}
