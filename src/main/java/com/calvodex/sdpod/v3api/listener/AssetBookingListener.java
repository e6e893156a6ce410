/*
 * Assigns booking display ids and sends notifications around asset booking writes. Before an add,
 * the display id from the booking settings is stamped on the new bean. After the add, the stored
 * counter in AssetBookingSettings is set to that id plus one, and a new-booking notification is
 * sent. Updates send a reschedule notification only when the request's booking_operation transient
 * value is "reschedule".
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;

public class AssetBookingListener implements EntityListener {
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception { 
		EntityOperation operation = event.request.operation;
		AssetBookingBean newBean = (AssetBookingBean) event.new_beanobj;

		if (operation == EntityOperation.ADD) {
			BookingSettingsBean settings =  AssetBookingUtil.getInstance().getBookingSettings();
			Long custom_id = settings.getBookingDisplayID();
			newBean.setDisplayId(custom_id);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		EntityOperation operation = event.request.operation;
		AssetBookingBean newBean = (AssetBookingBean) event.new_beanobj;

		if (operation == EntityOperation.ADD) 
		{
			Long custom_id = newBean.getDisplayId();
			// A null display id skips the counter update, but the new-booking notification is
			// still sent.
			if (custom_id != null)
			{

				DataObject confDO = ResourcesUtil.getInstance().get("AssetBookingSettings", (Criteria) null);
				if (confDO.containsTable("AssetBookingSettings"))
				{
					Row confRow = confDO.getRow("AssetBookingSettings"); // $NON-NLS-1$
					if (confRow != null)
					{
						// Example: a booking stamped with display id 41 sets CUSTOMBOOKINGID to 42
						// for the next add.
						confRow.set("CUSTOMBOOKINGID", Long.valueOf(custom_id.longValue() + 1));
						confDO.updateRow(confRow);
						ResourcesUtil.getInstance().update(confDO);
					} 
				}
			}
			
			AssetBookingUtil.getInstance().sendBookingNotification("New_Booking_Notification", newBean);
		}else if(operation == EntityOperation.UPDATE) {
			String bookingOperation = (String)event.request.getTransientValue("booking_operation");
			if("reschedule".equals(bookingOperation)) {
				AssetBookingUtil.getInstance().sendBookingNotification("Reschedule_Booking_Notification", newBean);
			}
		}
	}
	

	/**
	 * Always returns false, so this listener asks for no notification when a delete fails.
	 */
	public boolean isNotificationNeededForDeleteFailure()
	{
		return false;
	}
}
