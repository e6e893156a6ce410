/*
 * Serves custom widget apps through two convenience operations: location_based returns the apps
 * for a location, and ajax passes the request body to CustomWidgetUtil's doAjax and returns its
 * result. Authorization adds widget and role checks ahead of the parent's rules, and every
 * operation fails with 4002 while custom widgets are disabled.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomAppHandler extends CachedEntityHandler {
    
    private static final String LOCATION_BASED = "location_based";
    
    private static final String EXECUTE_OPERATION_NAME = "ajax"; 
    
    public CustomAppHandler(Entity entity) {
        super(entity);
    }
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        if(!CustomWidgetUtil.getInstance().isCustomWidgetEnabled()) {
            throw new SDPAPIException(4002);
        }
        if (LOCATION_BASED.equals(apiRequest.convenienceOperationName)) {
            EntityOrRelationshipResponse returnedER = new EntityOrRelationshipResponse("custom_app");
            // The context parameter picks the location; only the custom_app array of the returned
            // details is kept, under the same key.
            JSONObject result = new JSONObject().put("custom_app", CustomWidgetUtil.getInstance().getCustomAppDetails(apiRequest.inputData.getContextParam()).optJSONArray("custom_app"));
            returnedER.setData(result);
            EntityMessages em = new EntityMessages();
            returnedER.addMessages(em);
            return new APIResult(returnedER);
        }
        if (EXECUTE_OPERATION_NAME.equals(apiRequest.convenienceOperationName)) {
            EntityOrRelationshipResponse returnedER = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
            JSONObject response = apiRequest.inputData.getInputJSON();
            // The request body is wrapped as {"input_data": body} and sent with the entity id; the
            // reply is returned under "values".
            response = CustomWidgetUtil.getInstance().doAjax(new JSONObject().put("input_data", response), apiRequest.entityId);
            JSONObject responseObj = new JSONObject().put("values", response);
            returnedER.setData(responseObj);
            EntityMessages em = new EntityMessages();
            returnedER.addMessages(em);
            return new APIResult(returnedER);
        }
        return super.handleOperation(apiRequest);
    }
    
     @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj,APIRequest apiRequest) throws Exception
    {
        // The widget check runs for every operation, and a false result denies access at once.
        if(!CustomWidgetUtil.getInstance().isCustomWidgetsAuthorized(apiRequest)){
            return false;
        }
        if(apiRequest.operation.equals(EntityOperation.GET)){
            // A GET with no location context is for admins only. With a context and an entity id,
            // isUserAllowed alone decides and the parent's rules are skipped; with a context but
            // no entity id, the parent decides.
            if(apiRequest.inputData.getContextParam() == null){
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                    return false;
                }
            }
            else{  
                String location = apiRequest.inputData.getContextParam();
                if(apiRequest.inputData.getEntityId() != null){
                    return CustomWidgetUtil.getInstance().isUserAllowed(beanObj, location);
                }
            }            
        }
        return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
    }
}
