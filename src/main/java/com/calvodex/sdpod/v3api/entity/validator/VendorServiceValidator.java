/*
 * On add or update, rejects input that marks the vendor service as deleted and checks named input
 * against the inactive services. On an update that changes deleted to false, no other field may be
 * tracked. The default validation runs last, and its result is returned.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VendorServiceValidator extends DefaultEntityValidator{
    public VendorServiceValidator(Entity entity) {
        super(entity);
    }
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
        if(EntityOperation.UPDATE.equals(apiRequest.operation) || EntityOperation.ADD.equals(apiRequest.operation)) {
            if(currentBean.has("deleted") && currentBean.optBoolean("deleted"))
            {
                throw new SDPAPIException(4001, "deleted");
            }
            if(currentBean.has("name")){
                if ((diff==null || !diff.containsKey("deleted"))&&currentBean.optBoolean("deleted")) // Delete not in diff
                {
                    // If the lookup returns any inactive service names, those names are passed
                    // into a 4001 error on the name field.
                    ArrayList<String> inactiveServicesName = VendorServicesUtil.getInstance().getAllInActiveServices(new String[]{currentBean.optString("name")}); //Throw error message saying inactive service cannot be updated
                    if (inactiveServicesName != null && inactiveServicesName.size() > 0) {
                       throw new SDPAPIException("ae.vendorservice.inactiveservice.errormessage",new Object[]{inactiveServicesName},4001,"name");
                    }
                }
            }
            
        }

        // Reactivating a service must be an update of its own: if any tracked key besides deleted
        // is present, the update fails with 4001.
        if(EntityOperation.UPDATE.equals(apiRequest.operation) && diff.containsKey("deleted") && !currentBean.optBoolean("deleted")){
            List keylist = currentBean.getTrackedJSONKeys();
            if (keylist.size() > 1) {
                throw new SDPAPIException("sdp.admin.vendorservice.inactive.update.error", 4001);
            }
        }
        return super.validate(diff, currentBean, apiRequest);

    }
    
    
}
