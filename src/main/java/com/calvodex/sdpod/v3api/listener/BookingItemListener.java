/*
 * After a booking item is updated with at least one changed value, stores the item's pre-change
 * bean in the request under a key built from its id and asks AssetBookingUtil to recheck the
 * item's status. When the status field changed and the new internal status is Canceled, it also
 * sends a cancel notification. That notification is built from the stored pre-change bean, not the
 * updated one. Adds are ignored, and nothing runs before the database write.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;

public class BookingItemListener implements EntityListener{
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		APIRequest request = event.request;
		EntityOperation operation = request.operation;

		// Only operations other than add go on, and only when differingValues holds at least one
		// entry.
		if (operation != EntityOperation.ADD) {
			if(event.differingValues != null && event.differingValues.size() > 0) {

				Long entityId = event.request.entityId;
				BookingItemBean currentBean = null;
				if(entityId == null) {
					entityId = event.new_beanobj.getId();
					currentBean = (BookingItemBean) event.new_beanobj;
				} else {
					currentBean = (BookingItemBean) event.new_beanobj;
				}


				// Only the first pre-change snapshot of each item in a request is kept, so if this
				// listener runs again for it in the same request, the notification still describes
				// the item as it was before any change.
				if(event.request.getTransientValue("canceled_booking_item_" + currentBean.getId())==null)
				{
					BookingItemBean oldbean  = (BookingItemBean) event.old_ro_beanobj;
					event.request.setTransientValue("canceled_booking_item_" + currentBean.getId(),oldbean);
				}

				AssetBookingUtil.getInstance().checkAndUpdateBookingItemStatus(currentBean);

				if(event.differingValues.containsKey("status")) {

					BookingItemBean bean= (BookingItemBean) event.new_beanobj;
					String status = bean.getInternalStatusName();

					if ("Canceled".equals(status))
					{
						// The bean is swapped for the stored snapshot, so the notification carries
						// the item's values from before this request changed them, such as its
						// status before cancellation.
						bean=(BookingItemBean) event.request.getTransientValue("canceled_booking_item_" + bean.getId());
						AssetBookingUtil.getInstance().sendBookingNotification("Cancel_Booking_Notification",bean);
					}

				}
			}
		}


	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
