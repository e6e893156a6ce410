/*
 * Fills each booking field's display name from the field details found by its product type id,
 * group name and field name, then runs the base transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

public class BookingFieldTransformer extends DefaultEntityTransformer {
	
	public BookingFieldTransformer(Entity entity) {
		super(entity);
	}
	
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		
		BookingFieldBean bean = (BookingFieldBean) entityJSON;
		// Stays empty when no field matches, so the bean always gets a display name, possibly an
		// empty string, before the base transform runs.
		String displayName = "";
		
		Field f = AssetBookingUtil.getInstance().getFieldDetailsToDisplay(bean.getProductTypeId(),bean.getGroupName(),bean.getFieldName());
		if(f!=null) {
			displayName = SDPAPIUtil.getI18NString(f.getDisplayValue());
		}
		
		bean.setDisplayName(displayName);
		
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}
	
}
