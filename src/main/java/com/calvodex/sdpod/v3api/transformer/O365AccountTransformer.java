/*
 * After the base transform, adds a "domain" field to each non-empty account entity, holding the
 * number of DomainInfo rows found for its id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.setup.util.O365Util;

import java.util.Map;

public class O365AccountTransformer extends EntityTransformer {


    public O365AccountTransformer(Entity e) {
        super(e);
    }

    public void transformEntityJSON(EntityBeanObject entity, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entity, listInfo, additionalInfo, navInfo);
		if(entity.length()!=0)
		{
			DataObject domainObject=O365Util.getInstance().getO365AccountDomains(entity.getLong("id"));
			// A size of -1 from the data object is reported as 0; otherwise the row count is used,
			// so three rows give 3.
			entity.put("domain",domainObject.size("DomainInfo")==-1?0:domainObject.size("DomainInfo"));
		}
    }
}
