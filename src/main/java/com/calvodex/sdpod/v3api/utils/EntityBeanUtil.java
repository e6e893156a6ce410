package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Beans of referred records.
 */
public class EntityBeanUtil {

	/** A bean of the entity with only its id. */
	public static EntityBeanObject getTempObject(String entityName, Long id) {
		EntityBeanObject bean = Entity.getByName(entityName).getNewBeanObject();
		bean.setId(id);
		return bean;
	}

	/** Points the field that refers to the navigation's parent at the parent record. */
	public static void fillRefEntityDataFromNavigationInfo(Entity entity, EntityBeanObject bean, NavigationInfo navigationInfo) {
		if (navigationInfo == null) {
			return;
		}
		Field field = EntityFields.getRelationshipField(navigationInfo.getParentEntity(), entity);
		if (field != null) {
			bean.put(field, getTempObject(navigationInfo.getParentEntity().getName(), navigationInfo.getParentId()));
		}
	}
}
