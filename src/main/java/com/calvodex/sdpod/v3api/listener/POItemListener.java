/*
 * Rejects deleting a purchase order item through a sub-request once the parent purchase order has
 * a received_date. The rejection is an SDPAPIException with code 4001 on "items". Top-level
 * requests, other operations and a null parent bean all pass through.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.PurchaseOrderBean;

public class POItemListener implements EntityListener
{

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		if(event.request.isSubRequest())
		{
			APIRequest parentRequest = ((APIRequest.SubApiRequest)event.request).getParentRequest();
			PurchaseOrderBean parentBean = (PurchaseOrderBean) parentRequest.inputData.getCurrentBeanObject();
			if(EntityOperation.DELETE == event.request.operation) {
				// For example, a parent with received_date set rejects the item delete, while a
				// parent without one lets it proceed.
				if (parentBean != null && !parentBean.isNull("received_date")){
					throw new SDPAPIException("sdp.purchase.delete.item.already.received.error.msg", 4001, "items");
			}
			}
		}  
	}

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
