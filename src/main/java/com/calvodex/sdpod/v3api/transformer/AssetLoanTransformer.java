/*
 * Rewrites asset-loan JSON records in place. It picks exactly one branch based on which keys the
 * record carries, and the first match wins. An "asset" object has its product, state and product
 * type replaced with partial reference data. An "asset_loan" object has loaned_to and created_by
 * replaced with user data. A record with status and extended_to is relabelled "Expired" once an
 * on-loan end date has passed; otherwise a record with loaned_to gets an image token under "key".
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class AssetLoanTransformer extends DefaultEntityTransformer {

	 
	 public AssetLoanTransformer(Entity entity){
			super(entity);
		}
	  
	  @Override
	  public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		  
		  // Because the checks are exclusive, a record holding both "asset" and "loaned_to" only
		  // gets the asset branch.
		  if(entityJSON.has("asset")) {
			  JSONObject assetJSON = (JSONObject) entityJSON.get("asset");
				
				
				// Each referenced object (product, state, product_type) must be present:
				// optJSONObject yields null for a missing key, and the chained optLong then fails.
				JSONObject json=getRefEntityPartialData(Entity.getByName("product"), assetJSON.optJSONObject("product").optLong("id"));
				assetJSON.put("product", json);
				
				json=getRefEntityPartialData(Entity.getByName("asset_state"), assetJSON.optJSONObject("state").optLong("id"));
				assetJSON.put("state", json);
				
				json=getRefEntityPartialData(Entity.getByName("product_type"), assetJSON.optJSONObject("product_type").optLong("id"));
				assetJSON.put("product_type", json);
				
				
		  }else if(entityJSON.has("asset_loan")) {
			  JSONObject loanJSON = (JSONObject) entityJSON.get("asset_loan");
				
				
				JSONObject json=getRefEntityPartialData(Entity.getByName("user"), loanJSON.optJSONObject("loaned_to").optLong("id"));
				loanJSON.put("loaned_to", json);
				
				json=getRefEntityPartialData(Entity.getByName("user"), loanJSON.optJSONObject("created_by").optLong("id"));
				loanJSON.put("created_by", json);
		  }
		  
		    else if(entityJSON.has("status") && entityJSON.has("extended_to")) 
		    {
		    	// The extended_to value is treated as epoch milliseconds when it is wrapped in a
		    	// Date below.
		    	Long end_time = (entityJSON.optJSONObject("extended_to").optLong("value"));
		    	
		    	if(entityJSON.optString("status").equals("On Loan"))
		    	{
			    	long currentTime = System.currentTimeMillis();
			    	Date now = new Date(currentTime);
			    	Date endDate = new Date(end_time);
			    	
					int daysDiff = AssetUtil.getInstance().printDiff(now, endDate,null,null);
					
					// A negative day difference from printDiff means the end date is already
					// behind the current time, so only that case changes the status.
					if(daysDiff < 0) {
						entityJSON.put("status", "Expired");
					}
		    	}
		    }
		  
		  else if(entityJSON.has("loaned_to")) {
			  APIRequest apiRequest = APIContext.getAPIRequest();
				// The token is generated for this entity's name and the record's own id within the
				// current request.
				Object imageToken = ((DefaultEntityHandler) entity.getHandlerInstance()).generateImageToken(entity.getName(), entityJSON.getId(), apiRequest, false);
				entityJSON.put("key", imageToken);
		  }
		  
	   }
	  
	  
}
