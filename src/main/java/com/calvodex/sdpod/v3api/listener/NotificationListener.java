/*
 * Fixes the order of notification hooks around the database write. The five protected hooks are
 * empty here, so any real work comes from subclasses. Before the write on ADD, the visibility mode
 * is set unless the request's transient object asks to skip it, then the default beforeDBEvent
 * runs, then the system-notification flag is set. After the write, a new draft first deletes the
 * existing draft and then marks the module fields, a non-draft add deletes drafts, and deleting a
 * draft clears the mark.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

public class NotificationListener implements EntityListener {
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        NotificationBean notifyBean=(NotificationBean) event.new_beanobj;
        // The transient object is taken from the request and carries the flag that can skip
        // setting the visibility mode.
        NotificationTransientObject notifytrans=NotificationV3APIUtil.getNotificationTransientObject(event.request);
       
        if(event.getType().equals(EventType.ADD) && !notifytrans.getSkipSetVisibilityMode()) { 
        setVisibilityMode(notifyBean);
        }
        EntityListener.super.beforeDBEvent(event);
        if(EventType.ADD.equals(event.getType())){
            setIsSystemNotificationInInput((NotificationBean) event.new_beanobj);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {   
        EntityListener.super.afterDBEvent(event);
        AeSdpBridgeInterface sdpBridge = null;
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
        	sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        }
        NotificationBean reqNotifyBean=(NotificationBean) event.new_beanobj;
        // The parent id from the request's navigation info identifies the record the notification
        // belongs to, and it is passed to every module-level hook.
        Long moduleID = event.request.navigationInfo.getParentId();
        if(event.getType().equals(EventType.ADD)){
            if(reqNotifyBean.getIsDraft()){
                // The old draft is removed before the module fields are marked with hasDraft true,
                // so one draft is left mapped.
                deleteExistingDraft(event.request);
                updateModuleMappedFields(event, moduleID, true);
            }
            else{
                deleteDrafts(event, moduleID);
            }
        }
        else if(event.getType()==EventType.DELETE){
            NotificationBean oldBean = (NotificationBean) event.old_ro_beanobj;
            // Only deleting a draft clears the module's draft mark (hasDraft false). Deleting a
            // sent notification does nothing here.
            if(oldBean.getIsDraft())
                updateModuleMappedFields(event, moduleID, false);
        }
    }

    protected void setVisibilityMode(NotificationBean notifyBean) throws Exception { }
    protected void deleteDrafts(EntityEvent event, Long moduleID) throws Exception { }
    protected void updateModuleMappedFields(EntityEvent event, Long moduleID, boolean hasDraft) throws Exception { }
    protected void deleteExistingDraft(APIRequest apiRequest) throws Exception { }
    protected void setIsSystemNotificationInInput(NotificationBean notifyBean) throws Exception { }
}
