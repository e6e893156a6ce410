/*
 * Replaces a booking item's criteria with the result of AssetBookingUtil's getCriteriaWithName for
 * the item's product type, then runs the base transformation on the bean.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;

import java.util.Map;

import org.json.JSONObject;

public class BookingItemTransformer extends DefaultEntityTransformer {
	
	public BookingItemTransformer(Entity entity) {
		super(entity);
	}
	
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		
		BookingItemBean bean = (BookingItemBean) entityJSON;
		Long productTypeId = bean.getProductTypeId();
		JSONObject cri = bean.getCriteria();
		// Both values are needed for the lookup; if either is null, the stored criteria is left
		// unchanged.
		if(productTypeId!=null && cri!=null) {
			JSONObject criteria = AssetBookingUtil.getInstance().getCriteriaWithName(productTypeId,cri);
			bean.setCriteria(criteria);
		}
		
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}
	
}
