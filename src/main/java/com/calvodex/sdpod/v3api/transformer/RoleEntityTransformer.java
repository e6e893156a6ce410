/*
 * Sets can_edit and can_delete on role records from the role name alone, without calling the
 * default transformation. Mandatory roles can be neither edited nor deleted.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class RoleEntityTransformer  extends DefaultEntityTransformer{

	public RoleEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		Boolean isEditable = ServiceDeskUtil.getMandatoryRoles().contains(entityJSON.get("name"));
		entityJSON.put("can_edit", !isEditable);
		// SDSiteAdmin is never deletable. If it is not mandatory, it gets can_edit true and
		// can_delete false.
		Boolean isDeletable = "SDSiteAdmin".equals(entityJSON.get("name")) ? false : !isEditable;
		entityJSON.put("can_delete", isDeletable);
	}

}
