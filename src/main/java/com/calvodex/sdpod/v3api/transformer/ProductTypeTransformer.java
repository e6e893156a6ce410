/*
 * Adjusts product type records after the default transformation, based on the current API request.
 * For GET requests it marks the bean as a default type when it has a non-empty internal type name.
 * It also flags built-in types as prominent and drops is_default unless the caller listed it in
 * fields_required. It removes category outside the IT helpdesk setup. In an asset build it also
 * removes icon_name for GET, UPDATE and ADD.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstants;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class ProductTypeTransformer extends DefaultEntityTransformer {

    public ProductTypeTransformer(Entity entity) {
        super(entity);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Read for every operation, but only the GET branch uses it.
        JSONObject listInfoObject = apiRequest.inputData.getListInfoJSON();
        if(apiRequest.operation == EntityOperation.GET) {
        	// The cast assumes that records for this entity reach here as ProductTypeBean
        	// instances.
        	ProductTypeBean bean = (ProductTypeBean) entityJSON;
	        String internalType = bean.getInternalProductTypeName();
	        // Null and empty internal names both count as non-default types.
	        if (internalType != null && !"".equals(internalType)) {
	        	bean.setDefaultType(true);
	        }else {
	        	bean.setDefaultType(false);
	        }
	        
	        // Only types whose internal name is in the built-in list get prominent; the others get
	        // no prominent key at all.
	        if (AssetConstants.DEFAULT_PRODUCTTYPES.contains(internalType)) {
	        	bean.put("prominent", Boolean.TRUE);
	        }
	        
	        // Without fields_required, is_default stays. With fields_required that omits it, the
	        // value set just above is removed.
	        if(listInfoObject!=null && listInfoObject.has("fields_required")){
	            ArrayList fieldsRequired = AssetApiUtil.convertJSONArrayToList(listInfoObject.getJSONArray("fields_required"));
	    		if(!fieldsRequired.contains("is_default")) {
	    			bean.remove("is_default");
	    		}
	        }
			if (!MDHSettings.getInstance().isITHelpdesk()) {
				entityJSON.remove("category");
			}
        }
		// This check runs for GET, UPDATE and ADD, unlike the GET-only block above.
		if (ServiceDeskUtil.getInstance().isAssetBuild() && (apiRequest.operation == EntityOperation.GET || apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.ADD)) {
			entityJSON.remove("icon_name");
		}
    }
}
