/*
 * Writes O365 tenant add, delete and schedule-removal events to the system log. When a tenant that
 * had a schedule is deleted, its scan schedule is also removed.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.O365Util;

public class O365AccountListener implements EntityListener {
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		// A scan schedule is removed only if the deleted tenant had a schedule_id. Its name,
		// "O365_Tenant_<tenant_id>", the name it was created with.
		if(EventType.DELETE.equals(eventType)&&event.old_ro_beanobj.get("schedule_id")!=null)
		{
			O365Util.getInstance().deleteO365ScanSchedule("O365_Tenant_"+event.old_ro_beanobj.get("tenant_id"));
			ServiceDeskUtil.getInstance().populateSystemLog("O365", "O365 Tenant schedule", "Tenant : "+event.old_ro_beanobj.get("tenant_name")+" has been deleted in Tenant delete operation.",
                    "", 2, 3);
		}
		// Every tenant add is logged, with no condition on schedule_id.
		if (EventType.ADD.equals(eventType)) {
			ServiceDeskUtil.getInstance().populateSystemLog("O365", "O365 Tenant schedule", "Tenant : "+event.new_beanobj.get("tenant_name")+" has been added in Tenant add operation.",
					"", 2, 1);

		}
		// An update is logged only when schedule_id goes from set to null. Any other update writes
		// nothing.
		if(EventType.UPDATE.equals(eventType)&&event.old_ro_beanobj.get("schedule_id")!=null&&event.new_beanobj.get("schedule_id")==null){
			ServiceDeskUtil.getInstance().populateSystemLog("O365", "O365 Tenant schedule", "Tenant : "+event.old_ro_beanobj.get("tenant_name")+" has been updated in Tenant update operation.",
					"", 2, 3);

		}
	}

    /**
     * Answers false when asked whether a failed delete should send a notification.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
