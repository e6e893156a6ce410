/*
 * Reshapes associated-asset records after the base transformation. It copies internal_product_type
 * to product_type with the icon URL rewritten, and links the asset to its server-side page when
 * the user may view it. Loan start and end are moved to start_time and end_time, and child_level,
 * the loan keys and id are dropped. The record must carry an "asset" object with an id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class AssociatedAssetsTransformer extends DefaultEntityTransformer {

	public AssociatedAssetsTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(entityJSON.has("internal_product_type"))
		{
			JSONObject productTypeJSON = entityJSON.optJSONObject("internal_product_type");
			if(productTypeJSON.has("icon_name"))
			{
				JSONObject iconJSON = productTypeJSON.optJSONObject("icon_name");
				if(iconJSON.has("content-url"))
				{
					String contentUrl = iconJSON.optString("content-url");
					// String.replace rewrites every occurrence of "internal_product_type" in the
					// URL, not only the first.
					contentUrl = contentUrl.replace("internal_product_type","product_type");
					iconJSON.put("content-url",contentUrl);
				}
			}
			// The same object is also left under internal_product_type.
			entityJSON.put("product_type",productTypeJSON);
		}
		JSONObject assetJSON = (JSONObject) entityJSON.get("asset") ;
		boolean isUserAllowedToViewAsset = true;
		Long wsId = assetJSON.getLong("id");
		
		//Removing child_level field
		if(!entityJSON.isNull("child_level")) {
			entityJSON.remove("child_level");
		}
		
		// The href is added only when the current user is allowed for this asset id and also holds
		// the ViewInventoryWS role.
		if( !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId) || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
			isUserAllowedToViewAsset = false;
			}
		if(isUserAllowedToViewAsset) {
			String resId = (String)assetJSON.get("id");
			String url = "/Assets.do?entity_id="+resId;
			assetJSON.put("href",url); // server side asset url
			entityJSON.remove("asset");
			entityJSON.put("asset",assetJSON);	
		}	
		// start_time, end_time and is_loaned are set only when loan_start is non-null. loan_end
		// must then be an object, since getJSONObject is used.
		if(entityJSON.has("loan_start")&&!entityJSON.isNull("loan_start") ) {
			JSONObject loanStartTime = entityJSON.getJSONObject("loan_start");
			JSONObject loanEndTime = entityJSON.getJSONObject("loan_end");
			entityJSON.put("start_time",loanStartTime);
			entityJSON.put("end_time",loanEndTime);
			entityJSON.put("is_loaned",Boolean.TRUE);	
		}
		// Both loan keys are removed whether or not they were copied above.
		if(entityJSON.has("loan_start")) {
			entityJSON.remove("loan_start");
		}
		if(entityJSON.has("loan_end")) {
			entityJSON.remove("loan_end");
		}
		if(!entityJSON.isNull("id")) {
			entityJSON.remove("id");
		}
	}
}
